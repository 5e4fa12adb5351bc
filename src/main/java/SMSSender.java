import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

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

	
	/**
	 * Sends the score by SMS through WMA: true only once the message connection took the text,
	 * false when it could not be opened or sent (the emulator has no sms protocol). The service
	 * number is not known: it is the JAD's SMS-Address. The text's layout is not known either: the
	 * game's ids and charge code, then the QQ number and the QQ score (half the highest score).
	 */
	public boolean send(byte sort, byte sBit) {
		address = game.getAppProperty("SMS-Address");
		sms = CPID + GAMEID + ChargeNumber[sort][sBit] + ChargeType[sort] + " " + gr.countText + " " + gr.cursor / 2;
		try {
			MessageConnection conn = (MessageConnection) Connector.open("sms://" + address);
			try {
				TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
				msg.setPayloadText(sms);
				conn.send(msg);
			} finally {
				conn.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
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
