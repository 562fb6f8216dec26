/*
 * Static helpers for multi-tap text entry, for reading text and binary table resources, and for
 * keeping high-score tables in record stores. setMidlet must run before loadTexts or
 * readShortTable, since both load through the class it saves. Each mode's high scores live in a
 * store named after its modeNames entry, holding three records: name bytes, name offsets and
 * lengths, and scores. A second store, the same name plus "h", holds those three record IDs;
 * loading reads the IDs first, then the records. Text entry runs as startInput, then handleKey for
 * each press, with commitIfTimedOut called often and getTypedText for display.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameData {
    // digit keys 0-9, then two keys that finish the input and two keys that erase a letter
    private static final int[] keyCodes = new int[] {
        48,49,50,51,52,
        53,54,55,56,57,
        -6,-10,-7,-1009
    };
    
    /**
     * Null until setMidlet runs.
     */
    private static Class appClass;
    
    /**
     * These strings are also the record store names, and a mode number passed to the high-score
     * methods indexes this array.
     */
    public static String[] modeNames={"shoot","2 minutes","every","kill all"};
    public static String[] menuTexts;
    public static String[][] textBlocks;
    public static String headline;
    public static String[][] credits={{"Copyright","(c) 2004 Pubco","All rights","reserved!"},{"For support","issues please","contact","info@pubco.example"},{"Developed by:","Devco","Published by:","Pubco"},{"Programmed by:","Max Sample"}};
    
    /**
     * Entry i holds the letters for digit key i, in the order repeated presses cycle through them;
     * the digit itself is one of them.
     */
    private static final String[] keyLetters = {
        " 0",".,?!\'1","abc2\u00e4","def3","ghi4","jkl5",
        "mno6\u00f6","pqrs7","tuv8\u00fc","wxyz9"
    };
    
    /**
     * Position of the pending, not yet committed letter in keyLetters[keyIndex], or -1 when no
     * letter is pending.
     */
    private static int letterIndex;
    /**
     * startInput sets -10000 so that no real key index can match it as a repeat on the first
     * press.
     */
    private static int keyIndex;
    private static int maxLength;
    private static String typedText;
    /**
     * Time of the last non-erase key. Presses within 1000 ms of it cycle or chain letters.
     */
    private static long lastKeyTime;
    private static boolean active = false;
    private static boolean committed = false;
    
    public static boolean isActive(){ return active; }
    /**
     * True when no letter is pending, which is always the case after startInput or commitLetter.
     */
    public static boolean isLetterCommitted() { if (letterIndex==-1) return true; return false; }
    /**
     * lastKeyTime 0 makes the first press always count as more than a second after the last one.
     */
    public static void startInput(int maxLength) {
        GameData.maxLength = maxLength;
        letterIndex = -1; typedText = ""; lastKeyTime=0; keyIndex=-10000; active = true; committed = false;
    }
    
    /**
     * Ends input: the pending letter, if any, is appended. maxLength is not checked at this point.
     */
    public static void commitLetter() {
        active = false;
        committed = true;
        if (letterIndex!=-1) {
            typedText += keyLetters[keyIndex].charAt(letterIndex);
            letterIndex = -1;
        }
    }
    
    public static void clearTyped() {
        typedText="";
    }
    
    private static int indexOfKey(int key) {
        for (int i=0; i<keyCodes.length; i++) {
            if (key==keyCodes[i]) return i;
        }
        return -1;
    }
    
    /**
     * Shows the pending letter after the committed text without committing it, so a display can
     * show the letter while it is still cycling.
     */
    public static String getTypedText() {
        if (letterIndex==-1) return typedText;
        return typedText+keyLetters[keyIndex].charAt(letterIndex);
    }
    
    /**
     * Once a second passes with no new key, the pending letter becomes permanent; the caller must
     * call this often for letters to settle on time.
     */
    public static void commitIfTimedOut() {
        if (System.currentTimeMillis()-lastKeyTime > 1000 && letterIndex !=-1) {
            typedText += keyLetters[keyIndex].charAt(letterIndex);
            letterIndex = -1;
        }
    }
    
    // returns true when the input is finished
    public static boolean handleKey(int key) {
        // keys 10/11 finish the input, keys 12/13 erase, digit keys cycle through their letters
        int index = indexOfKey(key);
        if (index==-1) return false;
        if (index==10 || index==11) { commitLetter(); return true; }
        // no key-cycling if more than one secs passed since last key
        long time = System.currentTimeMillis();
        if (time-lastKeyTime<1000 && letterIndex !=-1) {
            // drop the pending letter on erase keys, cycle to the next letter on a repeated key
            if (index==12 || index==13) {
                letterIndex = -1;
                return false;
            }
            if (index == keyIndex) letterIndex = (letterIndex<(keyLetters[keyIndex].length()-1)) ? letterIndex+1 : 0;
            else { // commit the pending letter and start one on the new key
            typedText += keyLetters[keyIndex].charAt(letterIndex);
            letterIndex = 0;
            if (typedText.length() >= maxLength) letterIndex = -1;
            }
        } else if (letterIndex == -1) {
            letterIndex = 0;
            if (index==12 || index==13) {
                // Removes the last character; a one-character text becomes empty.
                if (typedText!="") typedText = (typedText.length()==1) ? "" : typedText.substring(0, typedText.length()-1);
                letterIndex = -1;
            }
            if (typedText.length() >= maxLength) letterIndex = -1;
        }
        // Erase keys leave keyIndex and lastKeyTime alone, so the next digit key is judged against
        // the last digit press.
        if (index != 12 && index!=13) {
            keyIndex = index;
            lastKeyTime = time;
        }
        return false;
    }
    
    public static void setMidlet(MIDlet midlet) {
        appClass = midlet.getClass();
    }
    
    /**
     * text.txt is read as a fixed sequence of lines: the headline, 7 menu texts, block 0 (5
     * lines), block 1 (7) and block 8 (8), one skipped line, then for blocks 2 to 5 a skipped line
     * followed by six lines each, 57 lines in all. Blocks 6 and 7 are filled in code. smallFont
     * must already exist, because the width pass below measures with it.
     */
    public static void loadTexts() {
        InputStream in = appClass.getResourceAsStream("/text.txt");
        headline = readLine(in);
        menuTexts = new String[7];
        for(int i=0;i<menuTexts.length;i++)
            menuTexts[i] = readLine(in);
        textBlocks = new String[9][];
        textBlocks[0] = new String[5];
        for(int i=0;i<textBlocks[0].length;i++)
            textBlocks[0][i] = readLine(in);
        textBlocks[1] = new String[7];
        for(int i=0;i<textBlocks[1].length;i++)
            textBlocks[1][i] = readLine(in);
        textBlocks[8] = new String[8];
        for(int i=0;i<textBlocks[8].length;i++)
            textBlocks[8][i] = readLine(in);
        readLine(in);
        for(int i=2;i<6;i++) {
            readLine(in);
            textBlocks[i] = new String[6];
            for(int j=0;j<6;j++)
                textBlocks[i][j] = readLine(in);
        }
        textBlocks[6] = new String[7];
        for(int i=0;i<7;i++)
            textBlocks[6][i] = "";
        // Block 7 comes from these constants, not from the file.
        textBlocks[7] = new String[5];//credits
        textBlocks[7][0] = "Programmed by";
        textBlocks[7][1] = "Max Sample";
        textBlocks[7][2] = "(c) devco 2004";
        textBlocks[7][3] = "Published by";
        textBlocks[7][4] = "Pubco";
        
        // find the widest line of the first two blocks
        int widest=0;
        int widestBlock=0,widestRow=0;
        for(int i=0;i<2;i++)
            for(int j=0;j<textBlocks[i].length;j++)
                if(GameCanvas.smallFont.stringWidth(textBlocks[i][j])>widest){
                    widest=GameCanvas.smallFont.stringWidth(textBlocks[i][j]);
                    widestBlock=i;
                    widestRow=j;
                }
        // menuTextWidth is the widest line of blocks 0 and 1 plus 6 pixels.
        MenuScreen.menuTextWidth=GameCanvas.smallFont.stringWidth(textBlocks[widestBlock][widestRow])+6;
        try {in.close(); } catch (IOException e) { /* ignore */ }
    }
    
    /**
     * The resource holds little-endian shorts: the first is the row count, then six shorts per
     * row. Bytes 02 00 give 2 rows, taken from shorts 1 to 6 and 7 to 12. The 5000-byte buffer
     * holds 2500 shorts, enough for 416 full rows.
     */
    public static short[][] readShortTable(String file){
        InputStream in = appClass.getResourceAsStream(file);
        // The table is read into 5000 bytes; anything beyond that is lost.
        byte[] result = new byte[5000];
        int size=0;
        try {
            int n;
            while (size<result.length && (n = in.read(result, size, result.length-size)) > 0)
                size += n;
        } catch (IOException e) {/* ignore */
        }
        try {in.close(); } catch (IOException e) { /* ignore */ }
        // little-endian shorts; the first one is the number of rows
        short[] shorts = new short[size/2];
        for (int i=0; i<size/2; i++) {
            // Low byte masked to undo sign extension and high byte shifted and masked to bits 8 to
            // 15; bytes 0x34, 0x12 give 0x1234.
            shorts[i]=(short)((result[i*2] & 0xff) | (result[i*2+1] << 8 & 0xff00));
        }
        short[][] rows=new short[shorts[0]][];
        for (int i=0; i<rows.length; i++){
            rows[i] = new short[6];
            System.arraycopy(shorts, i*6+1, rows[i], 0, 6);
        }
        result=null;
        shorts=null;
        return rows;
    }
    
    /**
     * Returns null when the image cannot be created, so callers must check before drawing.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) { }
        System.err.println("load fail:"+path);
        return null;
    }
    
    /**
     * Reads up to a carriage return or the end of the stream and then skips one more byte, so
     * lines are expected to end in CR LF. Each byte becomes one char, so only single-byte
     * characters come through unchanged. At end of stream it returns what was read, an empty
     * string if nothing.
     */
    public static String readLine(InputStream in) {
        StringBuffer buffer = new StringBuffer();
        try {
            int thisChar;
            do { 
                thisChar = in.read();
                if (thisChar != '\r' && thisChar != -1) // stop at the carriage return
                    buffer.append((char) thisChar);
            } while (thisChar != '\r' && thisChar != -1);
            in.skip(1);// skip the line feed
        } catch (IOException e) {/* ignore */}
        return buffer.toString();
    }
    
    /**
     * Rewrites both stores from scratch. Names {"ab","cde"} become the bytes "abcde" and the
     * offset/length pairs {0,2,2,3}. Each char keeps only its low 8 bits. Offsets, lengths, scores
     * and record IDs are stored as two little-endian bytes, so only values 0 to 65535 come back
     * unchanged. Returns false when a record store operation throws.
     */
    public static boolean saveHighscore(String recordName,String[] names,int[] scores) {
        String recordNameIndex=recordName+"h";
        
        RecordStore recordStore = null;
        try {
            try {
                // Failed deletes are ignored because the stores may not exist yet; deleting first
                // means each store holds only the records written below.
                RecordStore.deleteRecordStore(recordNameIndex);
            } catch(RecordStoreException e) { /* ignore */ }
            try {
                RecordStore.deleteRecordStore(recordName);
            } catch(RecordStoreException e) { /* ignore */ }
            
            recordStore = RecordStore.openRecordStore(recordName, true);	// Open/Create for writing
            
            //names
            int[] nameIndices=new int[names.length*2];
            StringBuffer theNames=new StringBuffer();
            for(int i=0;i<names.length;i++){
                nameIndices[i*2]=theNames.length();
                nameIndices[i*2+1]=names[i].length();
                theNames.append(names[i]);
            }
            String concNames=theNames.toString();
            theNames=null;
            byte[] recordData = new byte[concNames.length()];
            for(int i=0; i<concNames.length(); i++)
                recordData[i] = (byte)concNames.charAt(i);
            int[] recordIDs=new int[3];
            recordIDs[0] = recordStore.addRecord(recordData, 0, recordData.length);
            recordData=null;
            
            //offsets and lengths of the names, little-endian
            byte[] intData = new byte[nameIndices.length*2];
            for(int i=0; i<nameIndices.length; i++) {
                intData[i*2]   = (byte)(nameIndices[i]&0xff);
                intData[i*2+1] = (byte)((nameIndices[i]&0xff00)>>8);
            }
            recordIDs[1] = recordStore.addRecord(intData, 0, intData.length);
            intData=null;
            
            
            byte[] scoreData=new byte[scores.length*2];
            // scores, little-endian
            for(int i=0; i<scores.length; i++) {
                scoreData[i*2]   = (byte)(scores[i]&0xff);
                scoreData[i*2+1] = (byte)((scores[i]&0xff00)>>8);
            }
            recordIDs[2] = recordStore.addRecord(scoreData, 0, scoreData.length);
            scoreData=null;
            
            recordStore.closeRecordStore();
            recordStore=null;
            
            //index file
            recordStore = RecordStore.openRecordStore(recordNameIndex, true);	// Open/Create for writing
            byte[] recordIDsForByte = new byte[recordIDs.length*2];
            for(int i=0; i<recordIDs.length; i++) {
                recordIDsForByte[i*2] = (byte)(recordIDs[i]&0xff);
                recordIDsForByte[i*2+1] = (byte)(recordIDs[i]>>8&0xff);
            }
            recordStore.addRecord(recordIDsForByte, 0, recordIDsForByte.length);
            recordStore.closeRecordStore();
            recordStore=null;
            
            return true;
        } catch (RecordStoreException e) { System.err.println(e.toString());
        } finally {
            if (recordStore!=null) try { recordStore.closeRecordStore(); } catch (RecordStoreException e) { /* ignore */ }
        }
        return false;
    }
    
    /**
     * Reads b as an unsigned little-endian number. Negative bytes get 256 added to undo Java's
     * signed byte, so {0xE8, 0x03} gives 232 + 3*256 = 1000.
     */
    private static int bytesToInt(byte[] b) {
        int result=0;
        for (int i=0; i<b.length; i++){
            if (b[i]<0)
                result+=(256+b[i])<<(8*i);
            else result+=b[i]<<(8*i);
        }
        return result;
    }
    
    /**
     * Opens without creating, so a missing store throws and yields false; an existing one is
     * closed at once.
     */
    private static boolean recordStoreExists(String recordName) {
        RecordStore recordStore=null;
        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            recordStore.closeRecordStore();
            recordStore=null;
            return true;
        } catch (RecordStoreException ex) {
            return false;
        }
    }
    
    
    /**
     * Returns the three record IDs written by saveHighscore. The index store is opened with create
     * set, so a missing one is created empty; nextRecord then throws InvalidRecordIDException, a
     * RecordStoreException, and null comes back.
     */
    private static int[] readIndexRecord(String recordNameIndex) {
        RecordStore recordStore = null;
        byte[] recordIDsBytes=null;
        int[] recordIDs=null;
        
        try {
            recordStore = RecordStore.openRecordStore(recordNameIndex, true);
            RecordEnumeration re = recordStore.enumerateRecords(null, null, false);
            re.numRecords();
            re.reset();
            recordIDsBytes = re.nextRecord();
            re.destroy();
            re=null;
            recordStore.closeRecordStore();
            recordStore=null;
            
        } catch (RecordStoreException ex) {
            return null;
        } finally {
            // closing the store also ends its enumeration
            if (recordStore!=null) try { recordStore.closeRecordStore(); } catch (RecordStoreException e) { /* ignore */ }
        }
        
        if (recordIDsBytes==null)
            return null;
        
        //convert back to ints, little-endian
        byte[] toInt=new byte[2];//short
        recordIDs=new int[recordIDsBytes.length/2];
        for(int i=0;i<recordIDsBytes.length/2;i++) {
            toInt[0]=recordIDsBytes[i*2];
            toInt[1]=recordIDsBytes[i*2+1];
            recordIDs[i]=bytesToInt(toInt);
        }
        toInt=null;
        return recordIDs;
    }
    
    
    
    /**
     * Returns null when no index exists, and also when a record store operation throws. Each byte
     * is masked to 0 to 255, matching the one byte per char that saveHighscore writes.
     */
    public static String[] loadHighscoreNames(int recordNumber) {
        String recordName=modeNames[recordNumber];
        String recordNameIndex=recordName+"h";
        RecordStore recordStore=null;
        String[] highscoreNames=null;
        byte[] recordData=null;
        
        int[] recordIDs=readIndexRecord(recordNameIndex);
        if (recordIDs==null) return null; //no highscores
        
        try {
            recordStore = RecordStore.openRecordStore(recordName, true);
            
            // Load names
            
            recordData = recordStore.getRecord(recordIDs[0]);
            StringBuffer theNameString = new StringBuffer();
            for(int i=0; i<recordData.length; i++)
                theNameString.append((char)(recordData[i] & 0xff));
            String theNames=theNameString.toString();
            
            // Load indices
            
            byte[] toInt=new byte[2];
            recordData = recordStore.getRecord(recordIDs[1]);
		
            
            // decode the offsets and lengths of the names
            int[] nameIndices=new int[recordData.length/2];
            // Every four bytes hold one pair: a two-byte offset, then a two-byte length.
            for(int j=0; j<recordData.length/4; j++) {
                toInt[0]=recordData[j*4];
                toInt[1]=recordData[j*4+1];
                nameIndices[j*2]=bytesToInt(toInt);
                toInt[0]=recordData[j*4+2];
                toInt[1]=recordData[j*4+3];
                nameIndices[j*2+1]=bytesToInt(toInt);
            }
            toInt=null;

            // Now we get to build names
            highscoreNames=new String[nameIndices.length/2];
            for(int i=0;i<highscoreNames.length;i++)
                highscoreNames[i]=theNames.substring(nameIndices[i*2], nameIndices[i*2]+nameIndices[i*2+1]);
            			
            recordStore.closeRecordStore();
            recordStore=null;
        } catch (RecordStoreException e) {
            System.err.println(e.toString()+" - loading highscore");
        }
        return highscoreNames;
    }
    
    /**
     * Returns null when no index exists or a record store operation throws; each score is decoded
     * as an unsigned two-byte value, 0 to 65535.
     */
    public static int[] loadHighscoreScores(int recordNumber) {
        String recordName=modeNames[recordNumber];
        String recordNameIndex=recordName+"h";
        RecordStore recordStore=null;
        byte[] recordData=null;
        int[] scores=null;
        
        int[] recordIDs=readIndexRecord(recordNameIndex);
        if (recordIDs==null) return null; //no highscores
        try {
            
            recordStore = RecordStore.openRecordStore(recordName, true);
            
            recordData = recordStore.getRecord(recordIDs[2]);
            recordStore.closeRecordStore();
            recordStore=null;
            scores=new int[recordData.length/2];
            byte[] toInt=new byte[2];
            for(int j=0;j<recordData.length/2;j++) {
                toInt[0]=recordData[j*2];
                toInt[1]=recordData[j*2+1];
                scores[j]=bytesToInt(toInt);
            }
            toInt=null;
            
        } catch (RecordStoreException e) {
            System.err.println(e.toString()+" - loading");
        }
        return scores;
    }
    
    /**
     * Writes a default table only when the mode's store does not exist, so saved scores are never
     * overwritten. Returns true when nothing needed writing, including for a mode outside 0 to 3,
     * otherwise the result of saveHighscore.
     */
    public static boolean initHighscoreTable(int mode){
        boolean written=true;
        String[] defaultNames = new String[]{"Ivo","Berta","Carlo", "Dino", "Edda", "Fiona", "Gus"};
        switch(mode){
            case 0: {
                if(!recordStoreExists(modeNames[mode])){
                    int[] scores = new int[]{3000,2500,2000,1500,1000,750,500};
                    written = GameData.saveHighscore(modeNames[mode], defaultNames, scores);
                }
                break;
            }
            case 1: {
                if(!recordStoreExists(modeNames[mode])){
                    String[] names = new String[]{"Carlo", "Gus", "Berta", "Dino","Hugo", "Fiona", "Ivo"};
                    int[] scores = new int[]{2500,2000,1500,1000,750,500,250};
                    written = GameData.saveHighscore(modeNames[mode], names, scores);
                }
                break;
            }
            case 2: {
                if(!recordStoreExists(modeNames[mode])){
                    String[] names = new String[]{"Carlo", "Gus", "Berta", "Dino","Hugo", "Fiona", "Ivo"};
                    int[] scores = new int[]{1500,1200,900,600,500,400,300};
                    written = GameData.saveHighscore(modeNames[mode], names, scores);
                }
                break;
            }
            case 3: {
                if(!recordStoreExists(modeNames[mode])){
                    String[] names = new String[]{"Carlo", "Gus", "Berta", "Dino","Hugo", "Fiona", "Ivo"};
                    // The scores in this list rise from first to last, while the other modes'
                    // lists fall.
                    int[] scores = new int[]{70,80,90,100,120,140,160};
                    written = GameData.saveHighscore(modeNames[mode], names, scores);
                }
                break;
            }
        }
        return written;
    }
    

    /**
     * 125 gives mins 2 and secs 5, so "02:05". Minutes are not capped, so 6000 gives "100:00".
     */
    public static String formatTime(int elapsedSeconds) {
        int mins=elapsedSeconds/60;
        int secs=elapsedSeconds-mins*60;
        StringBuffer ret=new StringBuffer();
        if (mins<10) ret.append("0");
        ret.append(Long.toString(mins)).append(":");
        if (secs<10) ret.append("0");
        ret.append(Long.toString(secs));
        return ret.toString();
    }
    
    /**
     * Names of three characters or fewer are fully upper-cased, the empty string included. Longer
     * ones upper-case the first character and each character after a space or a period, so "ab.cd
     * ef" becomes "Ab.Cd Ef".
     */
    public static String capitalizeName(String original) {
        if (original.length()<=3) return original.toUpperCase();
        StringBuffer b = new StringBuffer((""+original.charAt(0)).toUpperCase());
        for (int i=1; i<original.length(); i++) {
            if (original.charAt(i-1) == ' ' || original.charAt(i-1) == '.')
                b.append((""+original.charAt(i)).toUpperCase());
            else
                b.append(original.charAt(i));
		}
        return b.toString();
	}
    
}
