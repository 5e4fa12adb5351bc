/**
 * Holds byte fields for one character with declared defaults: lastAction 127, speed 4, dir 3. The
 * int constructor sizes the npc array.
 */
public class Npc implements Constants, Game_Key {
 
	byte lastAction=127;
	byte speed=4;
	byte timeFace;
	byte typeFace;
	byte sx,sy;
	byte tx,ty;
	byte dir=3;
	byte [] npc;
	byte now_time=(byte)0;
	byte now_action=(byte)0;
	public Npc()
    {

    }
	public Npc(int len){		
		this.npc=new byte[len];
		
	}
	

}
