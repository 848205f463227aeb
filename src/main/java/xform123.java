/*
 * Holds the game's shared static state (settings, the high-score table, image arrays and menu
 * strings) and starts the MIDlet. startApp runs its setup once: it opens the record store, reads
 * the single saved record or writes defaults, loads the splash and logo, shows MenuCanvas and
 * starts the music. pauseApp frees game images and switches the menu to its resume form. Game
 * images come from packed resource files that hold a count, a table of sizes and then the image
 * bytes back to back, and flag arrays choose which entries are decoded.
 */
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class xform123 extends MIDlet {

	public static MenuCanvas Menu;
	public static GameLoop   Game;
	public static xform123 Instance;

	//Состояния меню
	public static final int MENU_STATUS_LOGO    = 0;
	public static final int MENU_STATUS_MAIN    = 1;
	public static final int MENU_STATUS_HELP    = 2;
	public static final int MENU_STATUS_OPTION  = 3;
	public static final int MENU_STATUS_RECORDS = 4;
	public static final int MENU_STATUS_RESUME  = 5;
	public static final int MENU_STATUS_ABOUT   = 6;
	
	/**
	 * Set in the constructor; MAX_ENEMY also sizes ImgEnemy and bLoadImgEnemy.
	 */
	public static int MAX_BUTTON;
	public static int MAX_ENEMY;
	public static final int MAX_PLATFORM = 10;
	public static final int SIZE_TILE = 22;
	
	
	//Пути к изображениям

	public final static String StrImageFolder = "/128/";
	public final static int SCREEN_W = 128, SCREEN_H = 128;
	public final static int PICT_W = 128, PICT_H = 128;
	public final static int TILE_X = 7, TILE_Y = 5;
	
	public static int COLOR_FON;
	
	public static Image ImgLogo;
	public static Image ImgStart;
	public static Image ImgFont;
	public static Image[] ImgTile;
	public static Image[] ImgBabe;
	public static Image[] ImgSpider;
	public static Image[] ImgGom;
	public static Image[] ImgGame;
	public static Image[] ImgEnemy;
	
	public static boolean[] bLoadImgGame;
	public static boolean[] bLoadImgTile;
	public static boolean[] bLoadImgEnemy;
	
	public static int SCREEN_SCROLL_SPEED;
	
	public static long SHOW_LOGO_TIME;
	
	
	public static String[] MenuMain;
	public static String[] MenuMainResume;
	public static String[] MenuOption;
	public static String[] MenuHelp;
	public static String[] MenuRecords;
	public static String[] Info;
	public static String[] Help;
	
	//Выравнивание
	public static final int LEFTTOP = 20;
	public static final int HCENTERVCENTER = 3;
	public static final int RIGHTTOP = 24;
	
	//Записи
	private static RecordStore recordStore = null;
	/**
	 * Slots 0..6 hold the saved top seven scores in descending order; slot 7 is scratch space that
	 * saveRecord uses to insert a new score and is never persisted.
	 */
	public static int m_Record_Score[] ={0,0,0,0,0,0,0,0};
	public static int m_LastLevel = 0;

	//Параметры игры
	public static final int GRAPHICS_MAX = 1;
	public static final int GRAPHICS_MIDDLE = 2;
	public static final int GRAPHICS_MIN = 3;
	public static boolean m_Sound = true;
	public static int m_Graphics = GRAPHICS_MAX;
	
	public static long DELAY_BEFORE_GOING = 50;
	
	public static int SPEED_JUMP;
	public static int SPEED_MOVE;
	public static Random Rnd;
	
	private static Sound sound = null;
		
	/**
	 * Passed unchanged to the Sound constructor in PlayMusic, each time music starts.
	 */
	public static byte[] musicData =
	{
		2,74,58,64,4,1,-1,34,-93,77,33,3,12,52,-62,12,48,-62,12,52,-62,-84,34,-60,-102,97,6,40,-107,10,-80,-124,8,
		80,-61,8,48,-37,8,48,-45,12,48,-125,11,48,-125,12,48,-69,9,49,38,-40,93,-124,24,66,8,47,4,-105,-127,
		-72,40,-108,11,-64,-45,72,64,-61,13,48,-125,12,48,-125,13,32,-117,18,105,-118,42,-62,12,48,-62,12,53,3,113,
		33,2,20,52,-61,12,32,-62,-52,32,-62,-12,48,-126,16,33,66,-20,36,-60,-105,97,6,27,98,-118,48,-38,18,81,
		-118,41,3,16,73,72,24,-127,-72,40,-92,8,48,-93,13,33,37,24,-94,-112,49,4,-108,-127,-120,27,-126,-118,64,
		-125,10,48,-38,18,89,-118,45,3,80,73,104,26,-126,-120,-64,-76,8,48,-77,13,33,37,-104,-94,-48,53,4,-106,
		-127,-88,40,-116,11,64,-125,11,48,-46,16,109,-119,55,5,19,-126,13,-63,36,-32,90,6,-32,65,-122,-40,-93,108,
		45,2,112,52,-62,-48,39,3,108,45,2,112,52,-62,-48,39,3,108,73,-72,24,-126,-115,49,38,-32,98,10,44,-60,
		-101,-127,-120,16,97,-72,24,-126,-115,-95,36,88,-94,48,41,3,16,73,72,24,-126,-120,-64,-125,8,-80,-46,18,
		69,-118,35,2,-112,49,4,-108,-127,-120,40,-116,8,48,-117,13,-95,36,-40,-94,112,47,3,80,73,120,26,-126,
		-119,-64,-125,9,-80,-46,18,77,-118,39,2,-16,53,4,-105,-127,-88,40,-100,8,48,-101,13,-80,-100,18,98,10,
		52,-61,108,73,-120,16,-126,-115,48,-60,9,-63,32,0
	};
	
	/**
	 * Each image array is allocated with the same length as its load-flag array, so loadImageRes
	 * can index both with the same i.
	 */
	public xform123(){
		Rnd = new Random();
		
		SPEED_JUMP = 3;//default
		SPEED_MOVE = 4;//default
		MAX_BUTTON = 15;//default
		MAX_ENEMY = 90;
		SCREEN_SCROLL_SPEED = 7;//default
		
		//Изображения
		ImgTile = new Image[60];
		ImgBabe = new Image[21];
		ImgSpider = new Image[12];
		ImgGom = new Image[7];
		ImgEnemy = new Image[MAX_ENEMY];
		ImgGame = new Image[26];
		bLoadImgGame = new boolean[26];
		bLoadImgEnemy = new boolean[MAX_ENEMY];
		bLoadImgTile = new boolean[60];
		
		COLOR_FON = 0x000000;
		
		
		SHOW_LOGO_TIME = 2500;
		//Строки
		
		MenuMain = new String[7];
		MenuMain[0] = "<ИГРАТЬ>";
		MenuMain[1] = "<ЗАКАЗАТЬ>";
		MenuMain[2] = "<ПОМОЩЬ>";
		MenuMain[3] = "<РЕКОРДЫ>";
		MenuMain[4] = "<НАСТРОЙКИ>";
		MenuMain[5] = "<ОБ АВТОРАХ>";
		MenuMain[6] = "<ВЫХОД>";
		
		
		MenuMainResume = new String[8];
		MenuMainResume[0] = "<ПРОДОЛЖИТЬ>";
		MenuMainResume[1] = "<ИГРАТЬ>";
		MenuMainResume[2] = "<ЗАКАЗАТЬ>";
		MenuMainResume[3] = "<ПОМОЩЬ>";
		MenuMainResume[4] = "<РЕКОРДЫ>";
		MenuMainResume[5] = "<НАСТРОЙКИ>";
		MenuMainResume[6] = "<ОБ АВТОРАХ>";
		MenuMainResume[7] = "<ВЫХОД>";
		
		MenuOption = new String[4];
		MenuOption[0] = "<ЗВУК ВКЛЮЧЕН>";
		MenuOption[1] = "<СБРОС РЕКОРДОВ>";
		MenuOption[2] = "<МАКСИМАЛЬНАЯ>";
		MenuOption[3] = "<НАЗАД>";
		
		MenuHelp = new String[1];
		MenuHelp[0] = "<НАЗАД>";
		
		MenuRecords = new String[1];
		MenuRecords[0] = "<НАЗАД>";
		
		Help = new String[5];
		Help[0] = "Управление: ";
		Help[1] = "курсор, или 2,4,6,8";
		Help[2] = "Стрельба: 5";
		Help[3] = "Трансформация: 0 ";
		Help[4] = "Выход в меню: # ";
		
		
		Info = new String[6];
		Info[0] = "Об авторах"; 
		Info[1] = " "; 
		Info[2] = "Разработка:"; 
		Info[3] = "ACME SOFT"; 
		Info[4] = "wap.acmesoft.example";
		Info[5] = "(c) 2006"; 
			
	}
		
	public void startApp() {
		// startApp runs again when the app resumes after a pause; returning here keeps the
		// existing menu, game state and loaded images.
		if(Menu != null) return;
	
		int nRecords = 0;
		try {
			recordStore = RecordStore.openRecordStore("xform123", true);
			nRecords = recordStore.getNumRecords();
		} catch (Exception Ex) {
			nRecords = 0;
		}

		// Exactly one record is expected. A new empty store, or a failure to open that leaves
		// nRecords at 0, goes to setDefault, which also writes that record.
		if(nRecords != 1) 
			setDefault();
		else
			Read();
		
		Instance = this;
		
		loadImage();
	
		Menu = new MenuCanvas();
		MenuCanvas.menuActive = true;
	
		Display.getDisplay(this).setCurrent(Menu);
		
		//Включаем музыку
		if(m_Sound)
		   PlayMusic();
		
	}
	
	public static void unloadImage(){
		for (int i = 0; i < ImgGame.length; i++) 
			  ImgGame[i] = null;
		
		for (int i = 0; i < ImgTile.length; i++) 
			  ImgTile[i] = null;
		
		for (int i = 0; i < ImgEnemy.length; i++) 
			  ImgEnemy[i] = null;
		
	}
	
	/**
	 * Acts only while a game is running: it drops game images, reloads the splash and shows the
	 * menu with the resume entry.
	 */
	public void pauseApp() {
		if(GameLoop.gameActive){	
			GameLoop.gameActive = false;
			unloadImage();
			
			System.gc();
			
			try {
				   ImgStart = Image.createImage ("/128/s");
			} catch (Exception ex) {}
			
			Menu.showResumeMenu();
			MenuCanvas.menuActive = true;
			Menu.flushRepaint(); 
		}
	}
	public void destroyApp(boolean unconditional) {
	}


	/**
	 * Draws with FontRenderer, limited to the screen width; 101 is passed through unchanged.
	 */
	public static void drawStringImage(Graphics g, String s, int x, int y, int anchor) {

		FontRenderer.drawText(g, s, x, y, SCREEN_W, anchor, 101);

	}
	public static void Close()throws Exception {
		if (recordStore != null) recordStore.closeRecordStore();
	}
	
	
	/**
	 * Writes seven ints, a boolean and two ints (7*4+1+4+4 = 37 bytes). Read must use the same
	 * order. The store is deleted and recreated first so the new record again gets id 1, the id
	 * Read fetches. If recordStore is null, the exception is swallowed and nothing is saved.
	 */
	public static void Save()throws Exception {
		try {
			 if( recordStore.getNumRecords() > 0 ) { 
				 recordStore.closeRecordStore();
				 RecordStore.deleteRecordStore("xform123");
				 recordStore = RecordStore.openRecordStore("xform123", true);
			 }
			 
			 ByteArrayOutputStream baos = new ByteArrayOutputStream();
			 DataOutputStream dos = new DataOutputStream(baos);
			 for ( int i = 0; i < 7; i++) dos.writeInt(m_Record_Score[i]);
			 dos.writeBoolean(m_Sound);
			 dos.writeInt(m_Graphics);
			 dos.writeInt(m_LastLevel);
			 dos.flush();
			 byte buffered[] = baos.toByteArray();
			 recordStore.addRecord(buffered, 0, buffered.length);
			 dos.close();
			 baos.close();
		} catch(Exception  ex) {}
	}

	/**
	 * Puts n in slot 7 and bubbles it upward while it beats the slot above. Example:
	 * {50,40,30,0,0,0,0} with n=35 becomes {50,40,35,30,0,0,0}. A score equal to an existing one
	 * stays below it.
	 */
	public static void saveRecord(int n) {
		m_Record_Score[7] = n;
		for(int i = 7; i > 0  ; i --) {
			if(m_Record_Score[i] > m_Record_Score[i-1]){ 
				int temp = m_Record_Score[i-1];
				m_Record_Score[i-1] = m_Record_Score[i];
				m_Record_Score[i] = temp;
			}else break;
		}
		try {Save();} catch(Exception ex) {}
	}
	
	/**
	 * Empty record (size 0) leaves current values. A read failure, such as a short or missing
	 * record, resets everything through setDefault.
	 */
	public static void Read() {
		try {
			int size = recordStore.getRecordSize(1);
			if (size> 0){
				ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
				DataInputStream dis = new DataInputStream(bais);
				for ( int i = 0; i < 7; i++) m_Record_Score[i] = dis.readInt();
				m_Sound = dis.readBoolean();
				m_Graphics = dis.readInt();
				m_LastLevel = dis.readInt();
				dis.close();
				bais.close();
			}
		} catch(Exception ex) { setDefault(); }
	}
	/**
	 * Clears all image slots and sets the flags so that a later loadGameImage decodes every game
	 * image. Enemy and tile images are decoded only for entries whose flags have since been set to
	 * true.
	 */
	public static void unMark(){
	
		for (int i = 0; i < ImgGame.length; i++) 
			  ImgGame[i] = null;
		
		for (int i = 0; i < ImgTile.length; i++) 
			  ImgTile[i] = null;
		
		for (int i = 0; i < ImgEnemy.length; i++) 
			  ImgEnemy[i] = null;
		
		for (int i = 0; i < bLoadImgGame.length; i++) 
			  bLoadImgGame[i] = true;
		
		System.gc();
		
		for (int i = 0; i < bLoadImgEnemy.length; i++) 
			  bLoadImgEnemy[i] = false;
		
		for (int i = 0; i < bLoadImgTile.length; i++) 
			  bLoadImgTile[i] = false;
		
	}
	

	/**
	 * Slot 7 is not reset because it is never saved; Save rewrites the record with these values.
	 */
	public static void setDefault() {
		try {
			m_Record_Score[0] = 0;
			m_Record_Score[1] = 0;
			m_Record_Score[2] = 0;
			m_Record_Score[3] = 0;
			m_Record_Score[4] = 0;
			m_Record_Score[5] = 0;
			m_Record_Score[6] = 0;
			m_Sound = true;
			m_Graphics = GRAPHICS_MAX;
			m_LastLevel = 0;
			
			Save();
		} catch(Exception ex) {}
	}
	
	
	public static void loadMenuImage() {
		try {
			 ImgStart = Image.createImage ("/128/all/start.png");
		}catch(Exception ex) {}
	}

	public static int abs(int n) {
		if(n < 0) return -n;
		return n;
	}
	
	/**
	 * Returns the squared length without a square root, so callers compare it with squared
	 * distances. For example, (3,4) gives 25.
	 */
	public static int len(int x, int y) {
		return (x*x+y*y);
	}
	
	/**
	 * Failures are ignored, so ImgStart or ImgLogo stays as it was, possibly null.
	 */
	public static void loadImage(){
		
		//Заставка и логотип
		try { 
			ImgStart = Image.createImage ("/128/s");
			ImgLogo = Image.createImage ("/128/l");
			
		} catch( Exception ex ) { }

	}
	
	/**
	 * Always reads exactly size bytes so the stream stays at the start of the next entry. Entries
	 * of 10 bytes or fewer return null instead of an image.
	 */
	private static Image readImage(DataInputStream d, int size) {
		Image result = null;

		byte b[] = new byte[size];
		
		try { 
			d.readFully(b);
		} catch( Exception ex ) { }
		
		if(size > 10)
		   result = Image.createImage(b, 0, size);
		
		return result;
	}
	
	/**
	 * Layout: an int count n, then n int sizes, then the n images' bytes in order. If destImage is
	 * shorter than n, the index exception is caught and loading stops at that point, leaving later
	 * slots untouched.
	 */
	public static void loadImageRes(Image[] destImage, String sourceFile) {
		
		DataInputStream d = new DataInputStream(Instance.getClass().getResourceAsStream(sourceFile));
		
		try { 
			
			int n = d.readInt();
			int[] size = new int[n];
			
			for(int i = 0; i < n; i++) 
			   size[i] = d.readInt();
			
			for(int i = 0; i < n; i++) 
			   destImage[i] = readImage(d, size[i]);
			
		} catch( Exception ex ) { 
		} finally {
			try { d.close(); } catch( Exception ex ) { }
		}
		
	}
	
	/**
	 * Same layout as the other overload, but load[i] decides whether entry i is decoded or
	 * skipped. The load array must have at least n entries.
	 */
	public static void loadImageRes(Image[] destImage, boolean[] load, String sourceFile) {
		
		
		DataInputStream d = new DataInputStream(Instance.getClass().getResourceAsStream(sourceFile));
		
		try { 
			
			int n = d.readInt();
			int[] size = new int[n];
			
			for(int i = 0; i < n; i++) 
			   size[i] = d.readInt();
			
			for(int i = 0; i < n; i++) 
			   if(load[i]){
			      destImage[i] = readImage(d, size[i]);
			   }else{
				  // Skipped entries still have their bytes read, because the stream has no seek
				  // and the next entry starts right after them.
				  d.readFully(new byte[size[i]]);
				  destImage[i] = null;
			   }
			   
		} catch( Exception ex ) { 
		} finally {
			try { d.close(); } catch( Exception ex ) { }
		}
		
	}
	
	/**
	 * Reloads all three sets each time, decoding only flagged entries. Unflagged slots are set to
	 * null, so images marked false are released.
	 */
	public static void loadGameImage() {
		
		loadImageRes(ImgGame, bLoadImgGame, "/128/game_res");
		loadImageRes(ImgTile, bLoadImgTile, "/128/tile_res");
		loadImageRes(ImgEnemy, bLoadImgEnemy, "/128/enemy_res");
		
	}
	
	/**
	 * Builds a fresh Sound from musicData each call and plays it once. Sound errors are ignored.
	 */
	public static void PlayMusic(){
		if(!m_Sound) return;
		try{
			
			sound = new Sound(musicData, 1);
			
			sound.play(1);
			
		}catch(Exception ex){}
	}
	
	/**
	 * Clearing sound makes a second StopMusic call do nothing.
	 */
	public static void StopMusic(){
		try{
			
			if(sound != null){
			   sound.stop();
			   sound = null;
			}
		    
		}catch(Exception ex){}
	}
		
	/**
	 * Restarts the tune from the beginning. When sound is off, it only stops.
	 */
	public static void ReplayMusic(){
		 StopMusic();
		 PlayMusic();
	 }
	
	
}
