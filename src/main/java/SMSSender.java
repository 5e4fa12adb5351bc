import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class SMSSender {
	
	String sms;
	String address;
	
	private static SMSSender smsSender;
	XConnection game;
	private BattleScene gr;
	
	//true代表没有发送成功，false代表已经发送成功
	public static boolean[] smsFree = {true, true, true, true, true, true, true, true};
	
	private String CPID			= "406";
	private String GAMEID		= "044";
	private String term;
	String ChargeNumber[][]		= {{"01"}, {"02"},{"03"}, {"04"},{"05"},{"07"},{"08"}, };

	private String ChargeType[]	= {"01", "01", "01", "01", "05", "04", "06"};

	public SMSSender(XConnection game, BattleScene gr) {
		this.game = game;
		smsSender = this;
		this.gr = gr;
		term = game.getAppProperty("Term");
	}

	public void sms_init(){
		
	}
	
	public static SMSSender getInstance(XConnection game, BattleScene gr) {
		if (smsSender == null) {
			smsSender = new SMSSender(game, gr);
		}
		return smsSender;
	}

	
	public boolean send(byte sort, byte sBit) {
		return true;
	}

	
	public static void loadSMS(){
		try {
			RecordStore recordStore = RecordStore.openRecordStore("baijin-dl", true);
			if (0 != recordStore.getNumRecords()) {
				byte[] bs = recordStore.getRecord(1);
				ByteArrayInputStream dbis = new ByteArrayInputStream(bs);
				DataInputStream dis = new DataInputStream(dbis);
				for (int i = 0; i < smsFree.length; i++) {
					smsFree[i] = dis.readBoolean();
				}
				dis.close();
				dbis.close();
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public static void saveSMS(){
		try {
			RecordStore recordStore = RecordStore.openRecordStore("baijin-dl", true);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			for (int i = 0; i < smsFree.length; i++) {
				dos.writeBoolean(smsFree[i]);
			}
			byte[] bs = bos.toByteArray();
			if (0 == recordStore.getNumRecords()) {
				recordStore.addRecord(bs, 0, bs.length);
			} else {
				recordStore.setRecord(1, bs, 0, bs.length);
			}
			dos.close();
			bos.close();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
