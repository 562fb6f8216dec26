/*
 * Runs one game session of a scrolling virus shooter on a MIDP canvas. The constructor starts a
 * thread that loads images and frame tables while paintLoading draws the progress, and GameCanvas
 * then drives tick(), paint() and handleKey(). tick moves the camera from the held key, moves
 * viruses through a world that wraps at its edges, resolves shots and per-virus states, and once
 * per second applies the mode's timer rule. The camera and the viruses table (one short row per
 * slot, positions in pixels shifted left by 5) are shared by all of these. startLevel needs the
 * tile sizes and frame counts that loadAssets sets, and a game ends through endGame, which hands
 * control back to the menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runnable only for asset loading: run() is what the thread started in the constructor executes.
 */
public class GameScreen implements Runnable 
{   
    /**
     * Number of virus-update steps a killed virus shows its point value (state 2) before
     * updateShot puts it back in play or retires it.
     */
    private final int textFrames=30;
    /**
     * Speed cap in pixels per tick that scrollView tests before adding another step of 3. The test
     * comes before the add and speed also decays by 1 each tick, so with a key held the speed
     * swings between about 9 and 12.
     */
    private final int maxScrollSpeed=10;
    private final int batchSize=2;
    /**
     * scrollView adds speed only on frames where GameCanvas.frameCount is a multiple of this, but
     * it decays speed on every tick. A held key therefore gains a net 3-2 = 1 pixel per tick over
     * each pair of ticks.
     */
    private final int scrollDelay=2;
    
    /** the loading progress, 17 steps in total*/
    private short loadStep=1;
    
    /** the animation frame of the virus on the loading screen*/
    private int pulseCount=0;
    /** the number of frames of each virus animation*/
    public short[] virusFrameCounts;
    /** the frame data of each virus animation*/
    public short[][][] virusFrames;
    /** array that holds for each effect animation the animation data*/
    public short[][][] effectFrames;
    /** images of the virus animations*/
    private Image[] virusImages;
    /** images of the explosion, shoot and arrow animations*/
    private Image[] effectImages;
    /** image with the background and the labels of the hud */
    private Image hudImage;
    /** the logo shown while loading*/
    private Image logoImage;
    /** the background tile*/
    private Image backgroundImage;
    /** the crosshair */
    private Image crosshairImage;
    private final int tries=3;
    /** the coordinates to paint the crosshair*/
    private int crosshairX, crosshairY;
    /** the number of tiles on x and y direction for background image*/
    private int tilesAcross,  tilesDown;
    /** holds the height and width of the used background tile*/
    private int tileWidth,  tileHeight;
    /**screenWidth and screenHeight from the canvas */
    public static final int screenWidth = GameCanvas.screenWidth;
    public static final int screenHeight = GameCanvas.screenHeight;
    /**
     * Screen centre in pixels and the aim point. handleKey tests virus boxes against a 4x4 square
     * around it, and the bonus virus homes on a point 25 pixels up and left of it.
     */
    private final int centerX = GameCanvas.screenWidth>>1, centerY = GameCanvas.screenHeight>>1;
    /** game mode 0: menu mode
     * <br> 1: light speed
     * <br> 2: bullet time
     * <br> 3: exterminator
     * <br> 4: deflation
     * */
    private int mode = 0;
    /** the formatted timer*/
    private String timeText;
    private long startTime = 0;
    /** time of the last full second, to only execute things when a second
     * passed*/
    private long lastSecondMillis = 0;
    /** the x coordinate of the centered value in the hud*/
    private int timeX;
    /** how much points the player get*/
    private int score = 0;
    /** the texts of the remaining viruses and the score*/
    private String remainingText, scoreText;
    /** number of viruses left in exterminator and deflation mode*/
    private int remaining = 0;
    /** the energy needed for shooting*/
    private int energy=128;
    /** the game time in seconds, counts down in bullet time*/
    private int timer = 0;
    /** the world size*/
    private int worldWidth, worldHeight;
    /** the worlds size in fixed point*/
    private int worldWidthFp,       worldHeightFp;
    private final int tileMargin = 5;
    /** the number of viruses on the board */
    private final int virusSlots = 7*3 ;
    /** the number of virus types */
    private final int virusTypes = 5;
    /** the values to calculate the score*/
    private final int[] points = {50,75,45,25,55,60};
    
    /** the camera position*/
    private int cameraX = worldWidth>>1, cameraY = worldHeight>>1; 
    
    /** the pressed key*/
    private int keyCode;
    /** scroll speed of the view*/
    private int scrollX=0,scrollY=0;
    /** the game is running*/
    private boolean running=false;
    /** the current frame of the shoot animation*/
    private int shootFrame = 8;
    /** tells paint() whether the shooting is still visible*/
    private boolean shooting=false;
    /** the position of the shoot in fixed point*/
    private int xFp,yFp;
    /** if a virus was under the crosshair when shooting*/
    private boolean onTarget=false;
    /** the index of the virus under the crosshair*/
    private int explodedVirusIndex;
    /**
     * Half the width and height of shot frame 0, set in loadAssets. updateShot uses them to put
     * the shot's centre on the centre of a hit virus.
     */
    private int shootHalfWidth, shootHalfHeight;
    
    /** used to change the color of the bonus text*/
    private int bonusBlink=0;
    /** if true <code>bonusBlink</code> increases, else it decreases*/
    private boolean bonusBlinkUp=true;
    /** offset from the virus position to its center in fixed point*/
    private int bonusCenterOffset;
    /**
     * True while the bonus virus (type 0 in slot 0) is in play in mode 1. tickTimer sets it on
     * spawn and scoreVirus clears it when type 0 is scored. While it is set, each kill earns an
     * extra virusFrameCounts[0]*5 and paint shows the blinking text and arrows.
     */
    private boolean scoreBonus = false;
    
    /**
     * Timer value in seconds from which tickTimer may spawn the next bonus virus. startLevel sets
     * 10 for mode 1, and scoreVirus moves it forward after each bonus kill.
     */
    private int nextVirusTime = 0;
    /** flag that tells that the game is over and the last virus
     * is shown until the game is ended */
    private boolean gameOver = false;
    /** saves the timer when the game is over*/
    private int gameOverTime;
    
    /** hold all states of the viruses and all other attributes*/
    private short[][] viruses;
    
    /**
     * One row per arrow frame drawn by paint; rows 0 to 3 go with effectFrames[2] frames 1, 0, 2
     * and 3. Each row holds a near (x, y) and a far (x, y) offset from the crosshair's top-left.
     * The far pair is used only when the bonus virus is more than a full screen away on that axis.
     */
    private final int[][] arrowOffsets={{-15,8,-25,8},{38,10,48,10},{10,-14,10,-24},{12,39,12,49}};
    /**
     * Thread that runs loadAssets. paintLoading follows its progress only through loadStep and
     * loaded.
     */
    private Thread loadThread;
    
    
    
    /** gives back the value for the highscore: the timer in 
     * mode 4, else the score*/
    public int getScoreValue(){
        // Mode 4 ranks by the seconds it took to clear the board, so the timer takes the place of
        // the score there.
        if(mode==4){
            return timer;
            }else{
                return score;
                }
        }
    /** all data has been loaded*/
    private boolean loaded=false;
    /**
     * Loads every asset in a fixed order and bumps loadStep after each piece so paintLoading's bar
     * ends at 17. The count is 1 after the logo, 2 after the background, 3 after the crosshair and
     * 4 after the title, then plus 2 per virus type (14) and plus 1 per effect (17). It ends by
     * deriving the layout values and calling startLevel(0), which needs the tile sizes and frame
     * counts set here.
     */
    private void loadAssets() {
        //get and print the free mem
        Runtime.getRuntime().gc();
        long freeMem = Runtime.getRuntime().freeMemory();
        System.err.print("freeheap game: ");
        System.err.println(freeMem);
        
        GameData.setMidlet(GameCanvas.midlet);
        logoImage = GameData.loadImage("/ojom.png");     
        loadStep=1;
        
        GameData.loadTexts();
        
        Runtime.getRuntime().gc();
        long freeImageSpaceMem = Runtime.getRuntime().freeMemory();
        backgroundImage = GameData.loadImage("/back.png");
        
        
        loadStep++;
        for(int i=0;i<4;i++){
            // A false result for any of the four highscore tables turns MenuScreen.autoLoad off; a
            // true result never turns it back on.
            if(!GameData.initHighscoreTable(i)){
                MenuScreen.autoLoad=false;
            }
        }
        
        crosshairImage = GameData.loadImage("/cross.png");
        
        loadStep++;
        //calculate the needed heap space for all graphics
        
        Runtime.getRuntime().gc();
        freeMem = Runtime.getRuntime().freeMemory();
        System.err.print("heap needed for background and crosshair grafics: ");
        System.err.println(freeImageSpaceMem-freeMem);
                                        
        // Dropping the logo before loading the title lets the collector reclaim it. From loadStep
        // 4, paintLoading draws this image near the top instead of centred.
        logoImage=null;
        logoImage = GameData.loadImage("/title.png");
        loadStep=4;
        
        //make space for the viruses...
        Runtime.getRuntime().gc();
        freeImageSpaceMem = Runtime.getRuntime().freeMemory();
        //...to calculate the needed space after the loading
        virusImages = new Image[virusTypes];
        virusFrames = new short[virusTypes][][];
        virusFrameCounts = new short[virusTypes];
        // Virus type i comes from /virus<i>.png and /virus<i>.bin, and the table's length is its
        // frame count. Each frame row holds a draw offset x and y, a source x and y in the image,
        // a width and a height, as drawSpritePart uses them.
        for(int i=0;i < virusTypes;i++){
            Runtime.getRuntime().gc();
            virusImages[i] = GameData.loadImage("/virus"+i+".png");
            virusFrames[i]=GameData.readShortTable("/virus"+i+".bin");
            // Two steps per type, so loadStep reaches 6 once type 0 is in memory. That is the
            // point where paintLoading starts drawing the pulsing type-0 virus.
            ++loadStep;
            
            Runtime.getRuntime().gc();
            virusFrameCounts[i] = (short)virusFrames[i].length;
            ++loadStep;
        }
                
        //output the used heap space, just for the developer
        Runtime.getRuntime().gc();
        freeMem = Runtime.getRuntime().freeMemory();
        System.err.print("heap needed for virus grafics: ");
        System.err.println(freeImageSpaceMem-freeMem);
                        
        //load explosion animation
        Runtime.getRuntime().gc();
        freeImageSpaceMem = Runtime.getRuntime().freeMemory();
                        
        // The title is released here to make room for the effects. paintLoading's null checks then
        // skip it.
        logoImage = null;
        
        Runtime.getRuntime().gc();
        // Index 0 is the explosion, 1 the shot and 2 the bonus-direction arrows. drawViruses,
        // handleKey, updateShot and paint all index them by these numbers.
        effectImages = new Image[3];
        effectFrames = new short[3][][];
        
        Runtime.getRuntime().gc();
        effectImages[0] = GameData.loadImage("/explosion0.png");
        
        effectFrames[0] = GameData.readShortTable("/explosion0.bin");
        ++loadStep;
        Runtime.getRuntime().gc();
        effectImages[1] = GameData.loadImage("/shoot.png");
        
        effectFrames[1] = GameData.readShortTable("/shoot.bin");
        ++loadStep;
                        
        Runtime.getRuntime().gc();
        effectImages[2] = GameData.loadImage("/arrows.png");
        effectFrames[2] = GameData.readShortTable("/arrows.bin");
                        
        ++loadStep;
        Runtime.getRuntime().gc();
        freeMem = Runtime.getRuntime().freeMemory();
        System.err.print("heap needed for explosion grafics: ");
        System.err.println(freeImageSpaceMem-freeMem);
                        
        // Centres the crosshair. For example, a 176x208 screen with a 16x16 crosshair gives (80,
        // 96).
        crosshairX =(screenWidth>>1)-(crosshairImage.getWidth()>>1);
        crosshairY =(screenHeight>>1)-(crosshairImage.getHeight()>>1);
        tileWidth = backgroundImage.getWidth();
        tileHeight = backgroundImage.getHeight();
        // Enough rows to cover the screen at any scroll offset: one extra when the tile divides
        // the screen evenly, two when a partial tile remains. For example, height 208 with a
        // 32-pixel tile is 6 remainder 16, so 8 rows.
        tilesDown = (screenHeight/tileHeight);
        if((screenHeight%tileHeight)!=0){
            //+2 because of the rest
            tilesDown += 2;
        }else{
            //+1 for the scrolling
            ++tilesDown;
        }
        
        // Same rule across the screen: width 176 with a 32-pixel tile is 5 remainder 16, so 7
        // columns.
        tilesAcross = (screenWidth/tileWidth);
        if((screenWidth%tileWidth)!=0){
            //+2 because of the rest
            tilesAcross += 2;
        }else{
            //+1 for the scrolling
            ++tilesAcross;
        }
                
        shootHalfWidth = effectFrames[1][0][4]>>1;
        shootHalfHeight = effectFrames[1][0][5]>>1;
                
        // Fixed-point offset from the bonus virus's stored position, taken from type-0 frame 0.
        // The expression ((drawX>>1)+width)<<4 equals (drawX/2+width)*16; for example, drawX 4 and
        // width 40 give 672, which is 21 pixels. paint adds this before measuring the player's
        // distance to the bonus.
        bonusCenterOffset = ((virusFrames[0][0][0]>>1)+virusFrames[0][0][4])<<4;
        //set default game mode
        startLevel(0);
                 
        Runtime.getRuntime().gc();
        System.err.print("free mem: ");
        System.err.println(Runtime.getRuntime().freeMemory());
                        
        System.err.print("Num of loading steps: ");
        System.err.println(loadStep);
    }
       
    /**
     * Loading starts at once on a new thread, so fields that loadAssets fills can still be null
     * while paintLoading is being called.
     */
    public GameScreen(){
        loadThread = new Thread(this);
        loadThread.start();
    }
    private boolean pulseUp = true;
    /**
     * Chooses what to draw from loadStep alone: the centred logo below 4, black with the title
     * near the top from 4, and the pulsing type-0 virus from 6. Once loaded is true and loadStep
     * is at least 6, it switches to the menu. The bar is drawn last, filling width*loadStep/17 of
     * its frame; for example, all 136 of 136 pixels on a 176-wide screen at step 17.
     */
    public void paintLoading(Graphics artist){
        if(loadStep==0 ){
            //paint the background black
            artist.setColor(0,0,0);
            artist.fillRect(0,0,screenWidth,screenHeight);
        }
        if(loadStep<4){
            if(logoImage!=null){
                int x = (screenWidth>>1)-(logoImage.getWidth()>>1);
                int y = (screenHeight>>1)-(logoImage.getHeight()>>1);
                artist.drawImage(logoImage ,x,y,0);
            }
            
        }
        if(loadStep>=4){
            if(logoImage!=null){
                artist.setColor(0,0,0);
                artist.fillRect(0,0,screenWidth,screenHeight);
                int x = (screenWidth>>1)-(logoImage.getWidth()>>1);
                artist.drawImage(logoImage ,x,20,0);
            }
        }
        if(loadStep>=6){
            // draw only the virus
            pulseCount = advanceFrame(0, pulseCount);
            artist.setColor(0,0,0);
            artist.setClip(0,0,screenWidth, screenHeight);
            artist.fillRect(MenuScreen.boardX,screenWidth-60,50,50);
            drawVirus(artist, MenuScreen.boardX, screenWidth-60,0, pulseCount);
     
            if(loaded){
                GameCanvas.showMenu(false);
            }
        }
  
        
        
                //draw loading-bar
                artist.setClip(0,0,screenWidth,screenHeight);
                 int leftX = 20;
                 int width = screenWidth-leftX*2;
                 int bottomY = 20;
                 artist.setColor(0,255,0);
                 artist.fillRect(leftX,screenHeight-bottomY,width*loadStep/17,10);
                 
                artist.setColor(255,255,255);
                
                artist.drawRect(leftX,screenHeight-bottomY,width,10);
        }
    
    
    
    /**
     * Ignored once gameOver is set. Codes -6 and -7 leave for the menu, and -10 plus 53, 42 and 35
     * (the '5', '*' and '#' codes) fire. Every other code, and every fire key that gets past the
     * early returns, is stored for steering.
     */
    public void handleKey(int key){
        if(gameOver)return;
        switch(key){
            case -6:
            case -7:
                GameCanvas.showMenu(false);
                return;
            case -10:
            case 53:
            case 42:
            case 35:
                // A shot costs 32 of at most 128 energy, so four can be fired back to back. With
                // too little energy, sound 2 plays and the method returns before the key code is
                // stored, so the previous steering key stays in effect.
                if(energy<32){
                    GameCanvas.sounds.queueSound(2);
                    return;
                }
                // In mode 3, remaining counts shots left, so with none left the fire key does
                // nothing.
                if(mode==3 && this.remaining<=0){
                    return;
                }
                // A fire press during a running shot starts nothing new but still falls through to
                // store the key code.
                if(!shooting){
                    energy -= 32;
                    //play shoot sound
                    GameCanvas.sounds.queueSound(0);
                    // collision detection
                    for(int i=0;i<virusSlots;i++){
                        //check if virus is alive 
                        if(viruses[i][5]==0){
                        short vType = viruses[i][2];
                        short vFrame = viruses[i][3];

                        short vWidth = virusFrames[vType][vFrame][4];
                        short vHeight = virusFrames[vType][vFrame][5];
                        short vDrawX = virusFrames[vType][vFrame][0];
                        short vDrawY = virusFrames[vType][vFrame][1];

                        int vx = toScreenX(viruses[i][0]>>5,vWidth,vDrawX);
                        int vy = toScreenY(viruses[i][1]>>5,vHeight,vDrawY);

                            if((vx < centerX+2) &&((vx+vWidth) >centerX-2) &&
                               (vy < centerY+2) &&((vy+vHeight) >centerY-2))
                                {
                                //mark virus as hit
                                 onTarget=true;
                                    explodedVirusIndex = i;
                                }
                        }
            }
            //--------- end detection ------------
                
                //put the shoot in the middle of the screen
                int shWidth = effectFrames[1][0][4];
                int shHeight = effectFrames[1][0][5];
                int drawX = centerX - (shWidth >> 1);
                int drawY = centerY - (shHeight >> 1);

                xFp = (cameraX + drawX) << 5;
                yFp = (cameraY + drawY ) << 5;
                shootFrame = 0;
                shooting = true;
                //every shoot costs a virus
                if(mode==3){
                    --this.remaining;
                    this.remainingText = Long.toString(remaining);
                    }
                }
                //fall through
            default:
                //set keycode for moving the view
                this.keyCode = key;
                break;
        }      
    }
     
    /**
     * Moves the camera by a speed that decays by 1 toward zero every tick. Every scrollDelay
     * frames while a key is held, the speed also grows by 3 in each direction the stored key maps
     * to; keys 1, 3, 7 and 9 map to two directions, which gives diagonal scrolling. The camera
     * then wraps into 0..worldWidth and 0..worldHeight; for example, with worldWidth 512, x at 5
     * and speed -10 gives 507.
     */
    private void scrollView(){  
        //first decrement the move steps
        if(scrollX!=0){
            if(scrollX<0)scrollX++;
            if(scrollX>0)scrollX--;
        }
        if(scrollY!=0){
            if(scrollY<0)scrollY++;
            if(scrollY>0)scrollY--;
        }
        if(GameCanvas.frameCount % scrollDelay == 0 && !GameCanvas.keyReleased){
            // up: keys 2, 1, 3 and up
            if(keyCode == 50 || keyCode == 49 || 
                    keyCode == 51 || keyCode == -1 ){
                if(scrollY>-maxScrollSpeed) scrollY -= 3;
            }
        
            // down: keys 8, 7, 9 and down
            if(keyCode == 56 || keyCode == 55 || 
                   keyCode == 57 || keyCode == -2 ){
                if(scrollY<maxScrollSpeed) scrollY += 3;
            }

            // right: keys 6, 9, 3 and right
            if(keyCode == 54 || keyCode == 57 || 
                   keyCode == 51 || keyCode == -4 ){
                if(scrollX<maxScrollSpeed) scrollX += 3;
            }

            // left: keys 4, 7, 1 and left
            if(keyCode== 52 || keyCode == 55 || 
                   keyCode == 49 || keyCode == -3 ){
                if(scrollX>-maxScrollSpeed) scrollX -= 3;
            }
        }
     
        // use the speed value to scroll the camera position
        cameraY += scrollY;
        cameraX += scrollX;
        // wrap the camera position around the world
        if(cameraX<0){ 
            cameraX=worldWidth+cameraX;
        }
        if(cameraX>worldWidth){
            cameraX-=worldWidth;
        }
        if(cameraY<0){ 
            cameraY=worldHeight+cameraY;
        }
        if(cameraY>worldHeight){
            cameraY-=worldHeight;   
        }
    }
    /**
     * Moves each slot once per tick. A type-0 virus homes on the player while alive. Every other
     * type moves by a velocity that changes each tick and wraps around the world, whatever its
     * state.
     */
    public void moveViruses(){
        for(int i=0;i<virusSlots;i++){
           
            short vType = viruses[i][2];

            /** Type 0 follows the player*/
            if(vType == 0){
                if(viruses[i][5]==0){
                    // The target is 25 pixels up and left of the screen centre, in world fixed
                    // point. Each tick the virus closes 1/(2*frames of type 0) of the gap: with 10
                    // frames and a 100-pixel (3200) gap it moves 160, which is 5 pixels, then 4.75
                    // pixels, and so on. This chase ignores the world wrap.
                    int playerX = (cameraX+centerX-25)<<5;
                    int playerY = (cameraY+centerY-25)<<5;
                    
                    short times = virusFrameCounts[0];
                    
                    
                    int dx = playerX - viruses[i][0];
                    int dy = playerY - viruses[i][1];
                    
                    //linearly decrease the distance to the player
                    viruses[i][0] += ((dx)/(times<<1));
                    viruses[i][1] += ((dy)/(times<<1));
                    }
                }else{
                    // [8] and [9] are velocities that gain [6] and [7] each tick. Once one passes
                    // its bound in [10] or [11] (50..69), its gain flips sign, so the speed swings
                    // back and forth and the virus wanders instead of moving straight. Because the
                    // bounds are in fixed point, the speed stays near 2 pixels per tick at most.
                    viruses[i][8] += viruses[i][6];
                    //Breakout style
                    if(viruses[i][8]<-viruses[i][10] ||
                       viruses[i][8]>viruses[i][10]){
                               viruses[i][6] *= -1;
                           }

                    viruses[i][9] += viruses[i][7];
                    //Breakout style
                    if(viruses[i][9]<-viruses[i][11] ||
                       viruses[i][9]>viruses[i][11]){
                               viruses[i][7] *= -1;
                           }
                    
                    //move them
                    int tx = viruses[i][0]+ viruses[i][8];
                    int ty = viruses[i][1]+ viruses[i][9];
                    
                    //check if out of boundaries
                    if(tx > worldWidthFp){
                        tx = tx - worldWidthFp;
                    }
                    if(ty > worldHeightFp){
                        ty = ty - worldHeightFp; 
                    }
                    if(tx < 0){
                        tx = tx + worldWidthFp;
                    }
                    if(ty < 0){
                        ty = ty + worldHeightFp;
                    }
                    
                    //put the coordinates back to the array
                    viruses[i][0]=(short)tx;
                    viruses[i][1]=(short)ty;
                }   
            }
        }
    /**scores the virus and starts its explosion, returns true*/
    private boolean scoreVirus(int index){
        int type = viruses[index][2];
        if(type == 0){
            scoreBonus =false;
            // The next bonus comes 20/topTime seconds later, where topTime grows by one every 64
            // seconds. At timer 70, topTime is 2 and the next bonus is due at 80; from timer 1280
            // on, topTime is 21 and the gap is 0.
            int topTime = (timer>>6)+1;
            nextVirusTime = timer +  20 /topTime;
        
        }
        //while the bonus virus is active the other viruses give extra points
        if(scoreBonus == false) {
        	// The awarded value is kept in [12] so drawViruses can show it, and can tell a
        	// bonus-time kill from a plain one by comparing it with points[type].
        	viruses[index][12] = (short)points[type];
        }else{ 	
        	viruses[index][12] = (short)(points[type] + ((virusFrameCounts[0])*5));
        }
        
        score += viruses[index][12];
        this.scoreText=Long.toString(score);
        viruses[index][3]=0;
        //destroy - virus state = 1
        viruses[index][5]=1; 
        if(mode==4){
            int count = 0;
            //count remaining
            for(int c=0;c<virusSlots;c++){
                if(viruses[c][5]==0){
                    count ++;
                }
            }                       
            this.remaining = count;
            this.remainingText = Long.toString(remaining);
            if(this.remaining==0 ){
                 this.endGame();
                 }
        }
        
        // play sound
        GameCanvas.sounds.queueSound(1);
        return true; 
    }
    
    
    /**
     * Does nothing once gameOver is set. While a shot is live, it advances the shot frame every
     * second canvas frame, keeps the shot on the targeted virus and resolves the hit at frame 7.
     * Then each slot advances its animation or its state on the canvas frames its [4] delay
     * allows.
     */
    public void updateShot(){
        if(gameOver)return;
        //animate shoot and the possible effects
        if(shooting){
            if(GameCanvas.frameCount % 2==0){
                ++shootFrame;
            }
            // Following the target lets the test at frame 7 still hit a virus that has kept
            // moving. The shot's top-left is set so that its centre lies on the virus's draw
            // offset plus half the virus's size.
            if(onTarget){
                //move shoot to position of the hit virus
                short vType = viruses[explodedVirusIndex][2];
                short vFrame = viruses[explodedVirusIndex][3];

                short vWidth = virusFrames[vType][vFrame][4];
                short vHeight = virusFrames[vType][vFrame][5];
                short vDrawX = virusFrames[vType][vFrame][0];
                short vDrawY = virusFrames[vType][vFrame][1];
                
                int vAvOffX = vDrawX + (vWidth>>1);
                int vAvOffY = vDrawY + (vHeight>>1);
                //shot offset to middle of shot
                int shOffX = shootHalfWidth - vAvOffX;
                int shOffY = shootHalfHeight - vAvOffY;
                
                xFp = viruses[explodedVirusIndex][0] - (shOffX<<5);
                yFp = viruses[explodedVirusIndex][1] - (shOffY<<5);
            }
            
            // The hit point is the shot's screen top-left plus 30, using a 60-pixel box for the
            // visibility check. Every alive virus whose box overlaps the 4x4 square at that point
            // is scored, so one shot can kill several. If the shot is off screen, toScreenX gives
            // -10000 and nothing is hit.
            if(shootFrame==7){
                //shoot animation complete
                shootFrame = 8;
                shooting = false;
                onTarget=false;
                short hitBoxSize = 60;
                int shootDrawX = toScreenX(xFp>>5,hitBoxSize,0)+(hitBoxSize/2);
                int shootDrawY = toScreenY(yFp>>5,hitBoxSize,0)+(hitBoxSize/2);
                boolean addedscore = false;
                for(int i=0;i <virusSlots;i++){

                    //only alive viruses can explode
                    if(viruses[i][5]==0){
                        short vType = viruses[i][2];
                        short vFrame = viruses[i][3];

                        short vWidth = virusFrames[vType][vFrame][4];
                        short vHeight = virusFrames[vType][vFrame][5];
                        short vDrawX = virusFrames[vType][vFrame][0];
                        short vDrawY = virusFrames[vType][vFrame][1];

                        int vx = toScreenX(viruses[i][0]>>5,vWidth,vDrawX);
                        int vy = toScreenY(viruses[i][1]>>5,vHeight,vDrawY);

                            if((vx < shootDrawX+2)&&((vx+vWidth)>shootDrawX-2)
                              &&(vy< shootDrawY+2)&&((vy+vHeight)>shootDrawY-2))
                            {
                                addedscore = scoreVirus(i);
                            }
                    }
                }
                // In mode 3, a miss with the last shot ends the game at once. A hit with the last
                // shot ends it instead when that explosion reaches frame 8 below.
                if(!addedscore && this.mode ==3 && remaining==0){
                    //no virus hit and no shots left
                    this.endGame();
                    return;
                    }
                }
            }

        //update viruses
        for(int i=0;i <virusSlots;i++){
                      
            // [4] is 1 or 2 from startLevel and 1 to 5 for the bonus virus, so the modulo never
            // divides by zero; a larger value means a slower animation.
            if(GameCanvas.frameCount % viruses[i][4] == 0){
                if(viruses[i][5]==0){
                    ++viruses[i][3];

                    //loop only in normal state
                    if(viruses[i][3] == virusFrameCounts[viruses[i][2]]){
                        viruses[i][3] = 0;
                        if(viruses[i][2]==0){
                            //the animation of the first type has run out
                            if(onTarget){
                                if(explodedVirusIndex == 0){
                                    scoreVirus(i);                        
                                    }
                                }else{
                                    this.gameOverTime = timer;
                                    this.gameOver=true;
                                    viruses[i][3] = virusFrameCounts[viruses[i][2]];
                                    }
                                }    
                    }
                }else if(viruses[i][5]==1){
                    //exploding
                    ++viruses[i][3];
                    if(viruses[i][3] == 8){
                        if(mode==3 && remaining<=0){
                            endGame();
                            return;
                            }
                            viruses[i][3] = 0;
                            viruses[i][5] = 2;
                    }
                }else if(viruses[i][5]==2){
                    ++viruses[i][3];
                    // After textFrames steps the slot either comes back into play (state 0, frame
                    // 0, a position derived from the camera) or retires to state 3, which is
                    // neither drawn nor hit. The bonus virus in mode 1 and every virus in mode 4
                    // retire, which is how mode 4 empties the board.
                    if(viruses[i][3] == textFrames){
                        //30 frames text of score
                        switch(mode){
                            case 1:
                                if(viruses[i][2]==0){
                                    viruses[i][5]=3;
                                    break;
                                }
                                // recreate a virus
                                viruses[i][5] = 0;
                                viruses[i][3] = 0;
                                viruses[i][0]= (short)((cameraX<<6)+(worldWidthFp>>1));
                                viruses[i][1]= (short)((cameraY<<6)+(worldHeight>>1));
                                break;
                            case 2:  
                            case 3:
                                // recreate a virus
                                viruses[i][5] = 0;
                                viruses[i][3] = 0;
                                viruses[i][0]= (short)((cameraX<<6)+(worldWidthFp>>1));
                                viruses[i][1]= (short)((cameraY<<6)+(worldHeight>>1));
                                break;
                            case 4:  
                                    viruses[i][5]=3;
                                break;
                            default:
                                break;
                            }
                        }
                }//end else if
            }
        }//end for all viruses
        
    }
     /**
      * Called every tick. Energy regains 1 per call up to 128, so a refill from empty takes 128
      * ticks. The rest runs at most once per second of wall-clock time; the first call always gets
      * through because lastSecondMillis starts at 0. Modes 1, 3 and 4 then count the timer up,
      * mode 2 counts down and ends at 0, and any other mode returns without counting.
      */
     private void tickTimer() {
        long timeMillis;
        timeMillis = System.currentTimeMillis();
        //recover energy
        energy = energy<8*16?energy+1:energy;
         if(timeMillis - lastSecondMillis < 1000) {
              return;
         }else{
            // timeText is rebuilt only here, once per second, and paint reads it every frame.
            this.timeText = GameData.formatTime(timer );
            lastSecondMillis = timeMillis;
            
            switch(mode){
                case 1:

                    //end the game two seconds after game over
                    if(gameOver  && this.gameOverTime+2<timer){
                        endGame();
                        return;
                        }
                    if(timer >= nextVirusTime && scoreBonus ==false){
                        // The bonus virus reuses slot 0 as type 0. It appears at a random offset
                        // from the screen centre of up to topTime tiles each way, since
                        // nextInt()%n lies in -(n-1)..n-1, so it spawns farther away as time
                        // passes. Its delay 5-topTime/2 falls from 5 to 1 by topTime 8, so its
                        // animation, and the player's time to shoot it, runs out faster.
                        int topTime = (timer>>6)+1;
                        //place the bonus virus near the player
                        viruses[0][0]= (short)((cameraX+centerX+GameCanvas.random.nextInt()%(topTime*tileWidth))<<5);
                        viruses[0][1]= (short)((cameraY+centerY+GameCanvas.random.nextInt()%(topTime*tileHeight))<<5);
                        viruses[0][2]=0 ;//type
                        viruses[0][3]=0;//animation frame
                        viruses[0][5]=0;
                        if(topTime <10){

                            viruses[0][4]=(short)(5-topTime/2);
                        }else{
                            viruses[0][4]=1;
                        }

                        scoreBonus = true;
                    }
                break;
                case 2:
                    /** Bullet Time ends when the time runs out*/
                    if(timer == 0){
                        endGame();
                        return;
                    }
                    // Sound 2 beeps on each of the last ten seconds. Returning here skips the
                    // shared timer++ below.
                    timer--;
                    if(timer<11){
                        GameCanvas.sounds.queueSound(2);
                    }
                    return;
                case 3:
                case 4:
                    break;
                default:
                    return;
            }
            //increase timer
            timer++;
        }
    }
    
    /**
     * Returns the next frame for virus type animationIndex. Type 0 ping-pongs using the single
     * pulseUp field, so only one such animation can be stepped at a time; with 6 frames it runs
     * 0,1,...,5,4,...,0,1. Other types loop back to 0 after their last frame.
     */
    public int advanceFrame(int animationIndex,int frame){
        if(animationIndex == 0){
                    //pulsing animation for the loading screen virus
                    if(pulseUp){
                        ++frame;
                        if(frame >= (virusFrameCounts[animationIndex]-1)){
                            pulseUp=false;
                        }
                    }else{
                        --frame;
                        if(frame == 0){
                            pulseUp = true;
                        }
                    }
                    if(frame<0){
                        //Reset to first frame
                        frame=0;
                        pulseUp = true;
                    }
                    return frame;
        }
        ++frame;
        if(frame >= virusFrameCounts[animationIndex]){
            frame = 0;
        }
        return frame;
        }
        
      
    /**
     * Draws each slot by its state: state 0 as a virus frame, state 1 as an explosion, and state 2
     * as its point value in modes 1 to 3. State 3 and off-screen slots draw nothing, and menu mode
     * draws only the first virusTypes slots. A live shot is drawn last, over the viruses.
     */
    public void drawViruses(Graphics artist){
        int loopLength = mode==0 ? virusTypes : virusSlots;
       
        artist.setColor(255,255,255);
        for(int i=0;i <loopLength;i++){
             
             short vState = viruses[i][5];
             //normal drawing
             if(vState == 0){
                int ax = viruses[i][0]>>5;
                int ay = viruses[i][1]>>5;

                short vType = viruses[i][2];
                short vFrame = viruses[i][3];
                short vDrawX = virusFrames[vType][vFrame][0];
                short vDrawY = virusFrames[vType][vFrame][1];
                int vWidth = virusFrames[vType][vFrame][4];
                int vHeight = virusFrames[vType][vFrame][5];

                int px = toScreenX(ax,vWidth,vDrawX);
                int py = toScreenY(ay,vHeight,vDrawY);                
                //draw only if in view
                if(px != -10000 && py != -10000){
                    short vDrawAnchorX = virusFrames[vType][vFrame][2];
                    short vDrawAnchorY = virusFrames[vType][vFrame][3];

                    int vpx = px;
                    int vpy = py;
                    
                    //cut the clip at the screen border
                    if(px<0){
                        vWidth+=px;
                        px=0;
                    }
                    if(py<0){
                        vHeight+=py;
                        py=0;
                    }
                    artist.setClip(px,py,vWidth,vHeight);
                    artist.drawImage(virusImages[vType],vpx-vDrawAnchorX,vpy-vDrawAnchorY,0);
                }
            } else if(vState ==1 ){
                //draw explosion
                explosion: {
                short type = viruses[i][2];

                short frame = viruses[i][3];
                
                
                int width = effectFrames[0][frame][4];
                int height = effectFrames[0][frame][5];
                // The explosion frame is placed around the centre of the virus's frame 0, using a
                // quarter of the explosion's size, and then shifted 20 left and 10 up before
                // clipping.
                int drawX = effectFrames[0][frame][0]+virusFrames[type][0][0]+((virusFrames[type][0][4]>>1)-(width>>2));
                int drawY = effectFrames[0][frame][1]+virusFrames[type][0][1]+((virusFrames[type][0][5]>>1)-(height>>2));
                
                int px = toScreenX(viruses[i][0]>>5,width,drawX);
				int py = toScreenY(viruses[i][1]>>5,height,drawY);
                
                if(px == -10000 || py == -10000) break explosion;
                                                
                short vAnchorX = effectFrames[0][frame][2];
                short vAnchorY = effectFrames[0][frame][3];
				
                px -= 20;
                py -= 10;
				
				int vpx = px;
                int vpy = py;
				
				if(px<0){
					width+=px;
					px=0;
				}
				if(py<0){
					height+=py;
					py=0;
				}
				
                artist.setClip(px,py,width,height);
                artist.drawImage(effectImages[0],vpx-vAnchorX,vpy-vAnchorY,0);
                }
                
            } else if (vState == 2&&(this.mode==2||this.mode==1||this.mode==3)) {
                //show score value, 30 frames
                int ax = viruses[i][0]>>5;
                int ay = viruses[i][1]>>5;
                
                short vType = viruses[i][2];
                int vWidth = virusFrames[vType][0][4];

                int px = toScreenX(ax,vWidth,virusFrames[vType][0][0]);
                int py = toScreenY(ay,virusFrames[vType][0][5],virusFrames[vType][0][1]);                
                
                short vWorth = viruses[i][12];
                artist.setClip(0,0,screenWidth,screenHeight);
                artist.setColor(255,255,255);
                
                //bonus points
                if(vWorth!=(points[viruses[i][2]])){
                    artist.drawString(GameData.menuTexts[6],px-30,py-15,0);
                }
                artist.drawString("+"+Long.toString(vWorth),px,py,0);
            } 
        }
        //make shoot appear
        if(shootFrame < 7){
             shooting = true;
             
             short shDrawX = effectFrames[1][shootFrame][0];
             short shDrawY = effectFrames[1][shootFrame][1];
             short shWidth = effectFrames[1][shootFrame][4];
             short shHeight = effectFrames[1][shootFrame][5];
             
             //shoot onscreen coordinates
             int px = toScreenX(xFp>>5,shWidth,shDrawX);
             int py = toScreenY(yFp>>5,shHeight,shDrawY);
             
             if(px == -10000 || py == -10000) return;
             
             short vAnchorX = effectFrames[1][shootFrame][2];
             short vAnchorY = effectFrames[1][shootFrame][3];

                artist.setClip(px,py,shWidth,shHeight);
                artist.drawImage(effectImages[1],px-vAnchorX,py-vAnchorY,0);
             }
    }
    
    /**
     * Draws one frame of a sprite sheet. The clip is the frame's box at (x+s[0], y+s[1]), sized
     * s[4] by s[5], and the sheet is shifted back by the frame's source position s[2], s[3] so
     * only that frame shows. The clip is left set, so later full-screen drawing must reset it.
     */
    private void drawSpritePart(Graphics artist,short[] sprite,Image texture,int x,int y){
        artist.setClip(x+sprite[0],y+sprite[1],sprite[4],sprite[5]);
        artist.drawImage(texture,x+sprite[0]-sprite[2],y+sprite[1]-sprite[3],0);
    }
    
    public void drawVirus(Graphics artist,int x,int y,int index,int frame){
        drawSpritePart(artist,virusFrames[index][frame],virusImages[index],x,y);
    }
    
    /**
     * Renders the HUD strip, one small-font line high: a row of background tiles, the left label
     * menuTexts[4], and the mode's middle and right labels. timeX is the centre of the middle
     * label, and paint also draws the middle value there. For example, a 176 screen with a 40-wide
     * left label and a 36-wide right label gives anchor 140, so a middle label up to 100 wide fits
     * and timeX is 50+40 = 90. A wider middle label drops the left label and moves timeX to anchor
     * minus half of menuTexts[3] minus 5. It needs tilesAcross from loadAssets.
     */
    private void buildHud(){
        hudImage = Image.createImage(screenWidth,GameCanvas.smallFontHeight);
        Graphics t = hudImage.getGraphics();
        for(short i = 0; i < tilesAcross-1;i++){
                t.drawImage(backgroundImage,i*tileWidth,0,0);    
        }
          
        t.setFont(GameCanvas.smallFont );
        t.setColor(200,200,255); 
        boolean writeEnergyLabel = true;
        //width of the label on the left
        int textLoc = GameCanvas.smallFont.stringWidth(GameData.menuTexts[4]);
        //if the middle label does not fit between the left and the right label,
        //the left label is left out
        switch(mode){
            
            case 1:                          
                 int anchor = (screenWidth - GameCanvas.smallFont.stringWidth(GameData.menuTexts[1]));
                 if((anchor-textLoc)<(GameCanvas.smallFont.stringWidth(GameData.menuTexts[3]))){
                     writeEnergyLabel = false;
                     timeX = anchor - (GameCanvas.smallFont.stringWidth(GameData.menuTexts[3])>>1)-5;
                }else{
                    timeX = (((anchor-textLoc)>>1))+textLoc;

                }
                t.drawString(GameData.menuTexts[1], screenWidth,0, Graphics.TOP | Graphics.RIGHT);
                t.drawString(GameData.menuTexts[3],timeX,0, Graphics.TOP | Graphics.HCENTER); 
                break;
            case 2:   
                anchor = (screenWidth - GameCanvas.smallFont.stringWidth(GameData.menuTexts[3]));
                 if((anchor-textLoc)<(GameCanvas.smallFont.stringWidth(GameData.menuTexts[1]))){
                     writeEnergyLabel = false;
                     timeX = anchor - (GameCanvas.smallFont.stringWidth(GameData.menuTexts[3])>>1)-5;
                }else{
                    timeX = (((anchor-textLoc)>>1))+textLoc;

                }   
                t.drawString(GameData.menuTexts[1],timeX,0,Graphics.TOP | Graphics.HCENTER);
                t.drawString(GameData.menuTexts[3], screenWidth,0, Graphics.TOP | Graphics.RIGHT);
                break;
            case 3:
                anchor = (screenWidth - GameCanvas.smallFont.stringWidth(GameData.menuTexts[3]));
                 if((anchor-textLoc)<(GameCanvas.smallFont.stringWidth(GameData.menuTexts[0]))){
                     writeEnergyLabel = false;
                     timeX = anchor - (GameCanvas.smallFont.stringWidth(GameData.menuTexts[3])>>1)-5;
                }else{
                    timeX = (((anchor-textLoc)>>1))+textLoc;

                }  
                t.drawString(GameData.menuTexts[0],timeX,0, Graphics.TOP | Graphics.HCENTER);
                t.drawString(GameData.menuTexts[3],screenWidth,0, Graphics.TOP | Graphics.RIGHT);
                break;
            case 4:
                anchor = (screenWidth - GameCanvas.smallFont.stringWidth(GameData.menuTexts[1]));
                 if((anchor-textLoc)<(GameCanvas.smallFont.stringWidth(GameData.menuTexts[2]))){
                     writeEnergyLabel = false;
                     timeX = anchor - (GameCanvas.smallFont.stringWidth(GameData.menuTexts[3])>>1)-5;
                }else{
                    timeX = (((anchor-textLoc)>>1))+textLoc;

                }  
                t.drawString(GameData.menuTexts[2],timeX,0,Graphics.TOP | Graphics.HCENTER);
                t.drawString(GameData.menuTexts[1],screenWidth,0, Graphics.TOP | Graphics.RIGHT);
                break;
            default:
                break;
        }
        if(writeEnergyLabel){
            t.drawString(GameData.menuTexts[4],0,0, 0);    

        }
    }
    
    /**
     * Rebuilds the HUD and sets running and GameCanvas.screen 0, the same values startLevel sets
     * for modes 1 to 4.
     */
    public void onShow(){
        buildHud();
        running = true;
        GameCanvas.screen = 0;
    }
    
    /** starts the level with a mode*/
    public void startLevel(int mode){
        // Resets energy and the HUD, sizes the world, sets the per-mode counters and refills all
        // 21 slots. It relies on the tile sizes, tilesAcross and virusFrameCounts set by
        // loadAssets.
        this.mode = mode;
        energy=128;
        buildHud();
        
        // The world is a whole number of tiles about 3 screens across (5 in mode 1), so the
        // wrapped background has no seam. For example, screen 176 and tile 32 give 528/32 = 16
        // tiles, or 512 pixels; mode 1 gives 880/32 = 27 tiles, or 864 pixels.
        worldWidth = 3*screenWidth/tileWidth*tileWidth;
        worldHeight =3*screenHeight/tileHeight*tileHeight;

        
        // Sizes in fixed point (scale 32), used for wrapping positions in moveViruses and for
        // distances in paint.
        worldWidthFp = (worldWidth<<5);
        worldHeightFp = (worldHeight<<5);
                
        
        
        switch(this.mode){
            
            
            case 1:
                // Mode 1 counts up from 0 and allows the first bonus virus at second 10.
                timer = 0;
                score = 0;
                scoreText = Long.toString(score);
                //time of the first bonus virus
                nextVirusTime = 10;
                //world size
                worldWidth = 5*screenWidth/tileWidth*tileWidth;
                worldHeight =5*screenHeight/tileHeight*tileHeight;

        
                worldWidthFp = (worldWidth<<5);
                worldHeightFp = (worldHeight<<5);
                break;
            case 2:
                    // Mode 2 counts down from 120 seconds.
                    timer = 100+20;
                    score = 0;
                    scoreText = Long.toString(score);
                    break;
            case 3:
                    // 20 in both modes, one fewer than the slots because slot 0 stays dormant:
                    // shots left in mode 3, viruses left in mode 4.
                    this.remaining=virusSlots-1;
                    score =0;
                    this.remainingText = Long.toString(this.remaining);
                    this.scoreText = Long.toString(score);
                    break;
            case 4:
                    this.remaining=virusSlots-1;
                    this.remainingText = Long.toString(this.remaining);
                    timer=0;
                    break;
            default:
                    break;
                    
        }
        // Each slot row: [0],[1] position in world pixels << 5; [2] type; [3] animation frame; [4]
        // canvas frames per animation step; [5] state (0 alive, 1 exploding, 2 showing points, 3
        // dormant); [6],[7] velocity change per tick; [8],[9] velocity; [10],[11] velocity bounds;
        // [12] points awarded.
        viruses = new short[virusSlots][];
        for(int i = 0; i < virusSlots; i++){
            viruses[i]= new short[13];
            if(mode==0){
                viruses[i][0]= (short)((cameraX+MenuScreen.boardX)<<5);
                viruses[i][1]= (short)((cameraY+MenuScreen.boardY)<<5);   
            }else{
                viruses[i][0]= (short)(Math.abs(GameCanvas.random.nextInt()%worldWidthFp));
                viruses[i][1]= (short)(Math.abs(GameCanvas.random.nextInt()%worldHeightFp));
            }
            // Types cycle 1, 2, 3, 4 across the slots, and type 3 animates at half speed. Type 0
            // is only ever given to slot 0, by tickTimer.
            viruses[i][2]=(short)((i%4)+1);//type
            // A random starting frame keeps the viruses from pulsing in step.
            viruses[i][3]=(short)Math.abs(GameCanvas.random.nextInt()%(virusFrameCounts[viruses[i][2]]));//animation frame
            //check the type for speed of animaton
            if(viruses[i][2]==3){
                viruses[i][4]=2;
            }else{
                viruses[i][4]=1;
            }
            viruses[i][5]=0;
            //make a direction
            short x = (short)(GameCanvas.random.nextInt()%3);
            short y = (short)(GameCanvas.random.nextInt()%3);
            if(x==0)x=3;
            if(y==0)y=3;
            viruses[i][6]=x;
            viruses[i][7]=y;
            viruses[i][8]=0;
            viruses[i][9]=0;
            // Bounds 50..69 for the velocity swing in moveViruses.
            viruses[i][10]=(short)(50+Math.abs(GameCanvas.random.nextInt()%20));
            viruses[i][11]=(short)(50+Math.abs(GameCanvas.random.nextInt()%20));
            }
            // Slot 0 starts dormant in every mode; in mode 1 the bonus virus appears in it.
            viruses[0][5]=3;
            // Mode 0 only lays out the menu display and leaves running unchanged.
            if(mode!=0)
                {  
                    running = true;
                    GameCanvas.screen = 0;
                    }
        // Clearing these after the slots are built starts every level with no shot in flight, no
        // bonus and no game over.
        gameOver =false;
        scoreBonus = false;
        shootFrame=8;
        shooting=false;
        Runtime.getRuntime().gc();
        long freeMem = Runtime.getRuntime().freeMemory();
        System.err.print("starting the game with free mem: ");
        System.err.println(Long.toString(freeMem));
        }
        
    public void reset(){
            // Leaves the slots as they are; the next startLevel rebuilds them.
            running = false;
            //set to menu mode
                mode = 0;
    }
            
    private void endGame(){
            // Stops the game and passes true to GameCanvas.showMenu; quitting through handleKey or
            // the loading screen passes false instead.
            running=false;
            GameCanvas.showMenu(true);
            }
        

    public boolean isRunning(){
        return running;
    }
    
    // world position in pixel to screen position, -10000 if not on the screen
    
    private int toScreenX(int x,int w,int px){
        // Returns the screen x of world pixel x plus draw offset px, or -10000 when off screen.
        // The camera-relative value is tried first, then the same point one world width further
        // right, for when the camera is near the world's right edge. For example, worldWidth 512,
        // cameraX 500 and x 10 give -490 first, then 22.
        int sx = x - cameraX + px;
        if(sx>=-w && sx<=screenWidth)return sx;
        //check the position wrapped around the world
        sx = x-(cameraX-worldWidth) + px;
        if(sx>=-w && sx<=screenWidth)return sx;
        return -10000;
    }
    

    private int toScreenY(int y,int h,int py){
        // Same as toScreenX on the y axis, using worldHeight.
        int sy =y-cameraY+py;
        if(sy>=-h && sy<=screenHeight)return sy;
        //check the position wrapped around the world
        sy = y-(cameraY-worldHeight)+py;
        if(sy>=-h && sy<=screenHeight)return sy;
        return -10000;
    }
     
    
    
    /**
     * Tiling starts at minus the camera's offset within a tile, so the tiles stay aligned with
     * world coordinates across the wrap. For example, cameraX 70 with a 32-pixel tile starts at
     * -6.
     */
    public void drawBackground(Graphics g) {
        int startX = -(cameraX%tileWidth);
        int startY = -(cameraY%tileHeight);
        for (int i = 0;i<tilesAcross;i++) {
            for (int j = 0;j<tilesDown;j++) {
                g.drawImage(backgroundImage, startX+i*tileWidth, startY+j*tileHeight, 0);
            }
        }
    }
  
    
    /**
     * While gameOver is set, draws only the shaking bonus virus instead of the normal scene; each
     * call bumps viruses[0][3], which is the shake range, and picks one of type 0's last frames at
     * random. Otherwise draws the background, viruses, crosshair, energy bar, HUD strip and the
     * mode's two values under the labels. Mode 1 adds the blinking bonus text and the direction
     * arrows.
     */
    public void paint(Graphics x) {
        if (gameOver) {
            // shake the last frames of the virus animation
            int frame = virusFrameCounts[0]-3;
            ++viruses[0][3];
            for(int i = 0; i < 2; i++){
                // nextInt()%3 is -2..2, so af lies between count-5 and count-1.
                int af = frame + (GameCanvas.random.nextInt()%(3));
                int px = toScreenX(viruses[i][0]>>5,virusFrames[0][af][4],virusFrames[0][af][0]);
                int py = toScreenY(viruses[i][1]>>5,virusFrames[0][af][5],virusFrames[0][af][1]);
                drawVirus(x,px+(GameCanvas.random.nextInt()%viruses[0][3]), py+(GameCanvas.random.nextInt()
                        %viruses[0][3]),0,af);
            
            }
            
        } else {
            drawBackground(x);
            
            drawViruses(x);
            x.setClip(0,0,screenWidth,screenHeight);

            x.drawImage(crosshairImage,crosshairX,crosshairY,0);
            int energyY=GameCanvas.smallFontHeight+2;
            // Energy 0..128 maps to a bar 0..16 pixels wide inside a 16-pixel frame, and its
            // colour fades from green at 128 (red 0, green 255) to red at 0; at 64, both channels
            // are 127.
            x.setColor(255-(energy*255>>7),energy*255>>7,0 );
            x.fillRect(1,energyY,energy>>3,5);
            x.setColor(255,255,255);
            x.drawRect(1,energyY,16,5);
            
            x.setFont(GameCanvas.smallFont);

			if(hudImage!=null){
				x.drawImage(hudImage,0,0, 0);
			}
   
            switch(mode){
                case 1:
                    x.drawString(timeText,screenWidth-1,energyY,Graphics.TOP|Graphics.RIGHT);
                    x.drawString(scoreText,timeX, energyY,Graphics.TOP|Graphics.HCENTER);
                    if(this.scoreBonus){
                        // bonusBlink<<4 sweeps 0..240, so the text fades between green and red.
                        x.setColor(bonusBlink<<4,255-(bonusBlink<<4),0);
                        x.drawString(GameData.menuTexts[5],centerX,tileHeight-3, Graphics.BOTTOM | Graphics.HCENTER);
                        /** draw arrows into the direction of the bonus virus*/
                            int halfW=worldWidthFp>>1;
                            int halfH=worldHeightFp>>1;
                            
                            int bonusX = viruses[0][0]+bonusCenterOffset;
                            int bonusY = viruses[0][1]+bonusCenterOffset;
                            
                            int playerposx = (cameraX+centerX)<<5;
                            int playerposy = (cameraY+centerY)<<5;
                            
                            //shortest distance in the wrapped world
                            int diffx=playerposx-bonusX;
                            if(diffx>halfW){
                                diffx=-(worldWidthFp-diffx);
                            }
                            if(diffx<-halfW){
                                diffx=diffx+worldWidthFp;
                            }
                            diffx>>=5;
                            
                            int diffy=playerposy-bonusY;
                            if(diffy>halfH){
                                diffy=-(worldHeightFp-diffy);
                            }
                            if(diffy<-halfH){
                                diffy=diffy+worldHeightFp;
                            }
                            diffy>>=5;

                            //one arrow if farther than half a screen, two if farther than a screen
                            if(diffx>0){
                                if(diffx>screenWidth>>1){
                                    drawSpritePart(x,effectFrames[2][1],effectImages[2],this.crosshairX+arrowOffsets[0][0],this.crosshairY+arrowOffsets[0][1]);
                                }
                                if(diffx>screenWidth){
                                    drawSpritePart(x,effectFrames[2][1],effectImages[2],this.crosshairX+arrowOffsets[0][2],this.crosshairY+arrowOffsets[0][3]);
                                }
                            }else{
                                if(diffx<-(screenWidth>>1)){
                                    drawSpritePart(x,effectFrames[2][0],effectImages[2],this.crosshairX+arrowOffsets[1][0],this.crosshairY+arrowOffsets[1][1]);
                                }
                                if(diffx<-screenWidth){
                                    drawSpritePart(x,effectFrames[2][0],effectImages[2],this.crosshairX+arrowOffsets[1][2],this.crosshairY+arrowOffsets[1][3]);
                                }
                            }

                            if(diffy>0){
                                if(diffy>screenHeight>>1){
                                    drawSpritePart(x,effectFrames[2][2],effectImages[2],this.crosshairX+arrowOffsets[2][0],this.crosshairY+arrowOffsets[2][1]);
                                }
                                if(diffy>screenHeight){
                                    drawSpritePart(x,effectFrames[2][2],effectImages[2],this.crosshairX+arrowOffsets[2][2],this.crosshairY+arrowOffsets[2][3]);
                                }
                            }else{
                               if(diffy<-(screenHeight>>1)){
                                    drawSpritePart(x,effectFrames[2][3],effectImages[2],this.crosshairX+arrowOffsets[3][0],this.crosshairY+arrowOffsets[3][1]);
                                }
                                if(diffy<-screenHeight){
                                    drawSpritePart(x,effectFrames[2][3],effectImages[2],this.crosshairX+arrowOffsets[3][2],this.crosshairY+arrowOffsets[3][3]);
                                }
                            }
                    }
                    
                break;
                case 2:
                    x.drawString(timeText,timeX,energyY,Graphics.TOP|Graphics.HCENTER);
                    x.drawString(scoreText,screenWidth-1,energyY,Graphics.TOP|Graphics.RIGHT);
                break;
                case 3:
                    x.drawString(remainingText,timeX,energyY,Graphics.TOP|Graphics.HCENTER);
                    x.drawString(scoreText,screenWidth-1,energyY,Graphics.TOP|Graphics.RIGHT);
                break;
                case 4:
                    x.drawString(remainingText,timeX,energyY,Graphics.TOP|Graphics.HCENTER);
                    x.drawString(timeText,screenWidth-1,energyY,Graphics.TOP|Graphics.RIGHT);
                break;
                default:
                    break;
                }      
            }
        }
      
    public void tick() {
        // Runs the steps in a fixed order: the camera moves first, so homing and hit tests use the
        // new view; then movement, then the shot and virus states, and the per-second timer last.
        scrollView();
        moveViruses();
        updateShot();
        tickTimer();
        // bonusBlink walks between 0 and 15 for the bonus text color
        if(bonusBlinkUp){
            // bonusBlink walks up and down between 0 and 15, so bonusBlink<<4 sweeps the text color
            // between 0 and 240.
            if(++this.bonusBlink == 15 ){
                this.bonusBlinkUp=false;
            }
        }else if(--this.bonusBlink == 0){
            this.bonusBlinkUp=true;
        }
    }  
    
    /** load the game in a seperate thread with active loading bar*/
    public void run() {
        // loaded is set only after loadAssets returns, so paintLoading switches to the menu only
        // once every asset is in place.
        loadAssets();
        loaded=true;
    }
    
}
