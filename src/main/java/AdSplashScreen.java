/*
 * Runs a paged promotional screen on a MIDP canvas. A host calls update once per frame with the
 * current Graphics and a key action. The first pageCount+3 calls each run one loading step behind
 * a progress bar: a record-store marker and the glyph table, then the sprite sheet, then one
 * splash image per page. Later calls draw a page and handle input. Pages 0 to pageCount-1 show a
 * loaded splash image with a wrapped label, and page pageCount shows a sprite-sheet banner with
 * the operator label. Text is drawn glyph by glyph from the sprite sheet, with '^' as the
 * line-break marker that wrapText inserts and drawMultiline and maxLineWidth split on.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * All state lives in public fields. The constructor sets layout only for screen widths 128, 176
 * and 240; any other width leaves the coordinates at their initial values.
 */
public class AdSplashScreen
{
    public int width;
    public int height;
    /**
     * Width given to every glyph that the table built in load step 0 does not override.
     */
    public int defaultGlyphWidth = 0;
    public int glyphHeight = 0;
    public int textOffsetY = 0;
    /**
     * Advance width of each glyph, indexed by glyphIndex, with 100 entries. It also serves as the
     * source width of each glyph cell in drawGlyph. It is null until load step 0 and again after
     * releaseImages.
     */
    public int glyphWidths[];
    /**
     * Top edge of a content page's splash image.
     */
    public int imageY;
    /**
     * Top edge of the sprite-sheet banner drawn on the operator page.
     */
    public int splashY;
    
    /**
     * Source rectangles inside spriteSheet. splashSrc* is the operator-page banner,
     * okIcon/okPressed the left arrow, cancelIcon/cancelPressed the right arrow, and
     * highlight/indicator/selectPressed the corner soft-key marks.
     */
    public int indicatorY = 0;
    public int splashSrcY = 0;
    public int splashSrcW = 1;
    public int splashSrcH = 1;
    public int okIconX = 0;
    public int okIconY = 0;
    public int okIconW = 0;
    public int okIconH = 0;
    public int splashSrcX = 0;
    public int cancelIconX = 0;
    public int cancelIconY = 0;
    public int cancelIconW = 0;
    public int cancelIconH = 0;
    public int okPressedX = 0;
    public int okPressedY = 0;
    public int okPressedW = 0;
    public int okPressedH = 0;
    public int cancelPressedX = 0;
    public int cancelPressedY = 0;
    public int cancelPressedW = 0;
    public int cancelPressedH = 0;
    public int indicatorX = 0;
    public int indicatorW = 0;
    public int indicatorH = 0;
    public int highlightX = 0;
    public int highlightY = 0;
    public int highlightW = 0;
    public int highlightH = 0;
    public int selectPressedX = 0;
    public int selectPressedY = 0;
    public int selectPressedW = 0;
    public int selectPressedH = 0;
    
    /**
     * Holds pageCount page URLs plus the operator URL at index pageCount. An entry is null when
     * its application property is absent.
     */
    public String urls[];
    /**
     * Holds pageCount+1 uppercased labels; the last one belongs to the operator page.
     */
    public String labels[];
    /**
     * Index 0 is the button text on content pages and index 1 on the operator page.
     */
    public String buttonLabels[];
    /**
     * Recomputed on each frame in which the button blinks on, from the current button text.
     */
    public int labelWidth = 0;
    /**
     * Height of the button box on content pages: two glyph rows plus padding. smallRowHeight is
     * the one-row version used on the operator page.
     */
    public int rowHeight = 0;
    public int labelWidthRight = 0;
    public int smallRowHeight = 0;
    
    /**
     * Name of the record store whose single record marks that the screen has loaded once.
     */
    public String storeName;
    
    /**
     * Glyphs sit in a 16-pixel grid from the top-left corner; the icons sit from source row 97
     * down.
     */
    public Image spriteSheet = null;
    /**
     * Loaded lazily by drawBlinkOverlay and dropped by releaseImages.
     */
    public Image overlayImage = null;
    public Image splashImages[];   
    public Graphics graphics;
    
    /**
     * False while loading steps remain. Leaving the screen clears it again, so the next update
     * starts loading from step 0.
     */
    public boolean loaded;
    public boolean menuOpen;
    /**
     * Selection inside the menu panel. When the menu is open, select closes it if this is true and
     * leaves the screen if it is false.
     */
    public boolean confirmSelected;
    public boolean upPressed;
    public boolean downPressed;
    public int loadCounter;
    /**
     * Action code for the current frame: 1 select, 2 toggle menu, 3 previous page, 4 next page; 5
     * and 6 only flip confirmSelected while the menu is open.
     */
    public int keyAction;
    public int pageCount = 0;
    /**
     * Ranges from 0 to pageCount, where pageCount is the operator page.
     */
    public int currentPage = 0;
    
    public long lastBlinkTime;
    /**
     * Static, so every instance and both drawFrame and drawBlinkOverlay share one blink phase. It
     * flips when more than blinkPeriod milliseconds have passed at the moment a caller checks.
     */
    public static boolean blinkOn = false;
    public long blinkPeriod = 500;
    
    /**
     * scrollOffset swings between 0 and scrollMax, moving one pixel per scrollPeriod, and slides
     * the two arrows in and out.
     */
    public long lastScrollTime;
    public int scrollStep = 0;
    public int scrollMax = 5;
    public long scrollPeriod = 50;
    public int scrollOffset = 0;
    public int scrollDirection = 1;
    /**
     * Counts frames drawn with a pressed arrow, so the pressed image is cleared after a few
     * frames.
     */
    public int pressFrames = 0;
    /**
     * Cached first-run answer: -1 unknown, 0 the store has a record, 1 the store was empty.
     */
    public int saveState = -1;
    
    public GloftMCAG midlet;
    /**
     * Only swaps which bottom corner each soft-key mark uses; both marks are always drawn at the
     * bottom edge.
     */
    public boolean softKeysOnTop = true;
    public AssetPak assets;
    
    /**
     * urlKeys needs at least pageCount entries and labelKeys at least pageCount+1, and both button
     * keys must be non-null because they are uppercased. No image is loaded here; that happens in
     * the steps update runs.
     */
    public AdSplashScreen(int width, int height, GloftMCAG midlet, AssetPak assets, int pageCount, boolean softKeysOnTop, String rsName, String urlKeys[], String labelKeys[], String buttonKey0, String buttonKey1)
    {
        this.width = width;
        this.height = height;
        this.softKeysOnTop = softKeysOnTop;
        this.midlet = midlet;
        this.assets = assets;
        this.pageCount = pageCount;
        // The prefix joined with rsName gives each screen variant its own record store.
        this.storeName = "ig_ads"+rsName;
         
        // The 176 and 240 layouts share the same sprite-sheet coordinates; only the text metrics
        // below differ.
        if (width == 176 || width == 240)
        {
            splashSrcX = 0;
            splashSrcY = 97;
            splashSrcW = 130;
            splashSrcH = 33;
            
            okIconX = 131;
            okIconY = 97;
            okIconW = 16;
            okIconH = 27;

            cancelIconX = 148;
            cancelIconY = 97;
            cancelIconW = 16;
            cancelIconH = 27;

            okPressedX = 188;
            okPressedY = 97;
            okPressedW = 16;
            okPressedH = 27;
            
            cancelPressedX = 205;
            cancelPressedY = 97;
            cancelPressedW = 16;
            cancelPressedH = 27;
            
            indicatorX = 165;
            indicatorY = 97;
            indicatorW = 11;
            indicatorH = 7;
            
            highlightX = 176;
            highlightY = 97;
            highlightW = 10;
            highlightH = 10;
            
            selectPressedX = 165;
            selectPressedY = 108;
            selectPressedW = 12;
            selectPressedH = 10; 
        }
        
        if (width == 176)
        {
            defaultGlyphWidth = 7;
            glyphHeight = 12;
            
            splashY = 10;
            imageY = 0;
            // Two glyph rows plus 5 pixels: 5+12*2 = 29 at this width, and smallRowHeight is 17.
            rowHeight = 5+glyphHeight*2;
            smallRowHeight = 5+glyphHeight;
            textOffsetY = 1;
        }
 
        if (width == 240)
        {
            defaultGlyphWidth = 8;
            glyphHeight = 16;
            
            splashY = 30;
            // Centres a fixed 161-pixel block and lifts it 8 pixels. For a 320-pixel screen:
            // (159>>1)-8 = 71.
            imageY = ((height - 161) >> 1) - 8;
            rowHeight = 5+glyphHeight*2;
            smallRowHeight = 5+glyphHeight;
            textOffsetY = 1;
        }
 
        // The 128 layout uses its own smaller icon rectangles and a 9-pixel font, so rowHeight =
        // 6+18 = 24 and smallRowHeight = 15.
        if(width == 128)
        {
            splashSrcX = 0;
            splashSrcY = 97;
            splashSrcW = 94;
            splashSrcH = 24;
            
            okIconX = 95;
            okIconY = 97;
            okIconW = 15;
            okIconH = 24;
            
            cancelIconX = 110;
            cancelIconY = 97;
            cancelIconW = 15;
            cancelIconH = 24;
            
            okPressedX = 151;
            okPressedY = 97;
            okPressedW = 15;
            okPressedH = 24;
            
            cancelPressedX = 168;
            cancelPressedY = 97;
            cancelPressedW = 15;
            cancelPressedH = 24;
            
            indicatorX = 128;
            indicatorY = 97;
            indicatorW = 10;
            indicatorH = 7;
            
            highlightX = 140;
            highlightY = 98;
            highlightW = 10;
            highlightH = 9;
            
            selectPressedX = 130;
            selectPressedY = 109;
            selectPressedW = 10;
            selectPressedH = 9;

            defaultGlyphWidth = 5;
            glyphHeight = 9;
            
            splashY = 0;
            imageY = 0;
            rowHeight = 6+glyphHeight*2;
            smallRowHeight = 6+glyphHeight;
            textOffsetY = 2;
        }
 
        // labels and urls
        this.urls = new String[this.pageCount+1];
        // Entry i comes from the application property "URL-" plus urlKeys[i]. getAppProperty
        // returns null when the descriptor lacks it, and a null URL hides that page's button.
        for (int i=0; i<this.pageCount; i++)
        {
            this.urls[i] = ((javax.microedition.midlet.MIDlet)this.midlet).getAppProperty("URL-"+urlKeys[i]);
        }
        // The extra slot at index pageCount holds the operator page's URL.
        this.urls[this.pageCount] = ((javax.microedition.midlet.MIDlet)this.midlet).getAppProperty("URL-OPERATOR");
        this.labels = new String[this.pageCount+1];
        for (int i=0; i<this.pageCount+1; i++)
        {
            // Uppercasing keeps letters in the range that glyphIndex maps by subtracting 32. Most
            // lowercase codes have no entry there and would resolve to glyph 0.
            this.labels[i] = labelKeys[i].toUpperCase();
        }
        this.buttonLabels = new String[2];
        this.buttonLabels[0] = buttonKey0.toUpperCase(); 
        this.buttonLabels[1] = buttonKey1.toUpperCase(); 
       
        // Slots are filled one per load step, from step 2 through step pageCount+1.
        this.splashImages = new Image[this.pageCount];
        
        loaded = false;
        menuOpen = false;
        confirmSelected = true;
        loadCounter = 0;
        
        // Both timers start now, so the first blink and scroll changes come one period after
        // construction.
        lastBlinkTime = System.currentTimeMillis();
        lastScrollTime = System.currentTimeMillis();
    }
 
    /**
     * Called once per frame. It returns true only on the frame the user leaves the screen, after
     * the images have been released.
     */
    public boolean update(Graphics graphics, int action)
    {
        this.graphics = graphics; 
        if (!loaded)
        {
            // The post-increment passes the current step and then advances it. For pageCount 3,
            // calls 1 to 6 run steps 0 to 5; step 5 sets loaded, so drawing starts on call 7.
            loaded = loadStep(loadCounter++);
        }
        else
        {
            // Stored so that drawFrame reads the key action passed to this call.
            keyAction = action;
            if (drawFrame())
            {
                // Frees the images only when drawFrame reports an exit; loaded was already cleared
                // there, so a later update reloads everything.
                releaseImages();
                return true;
            }
        }
        return false;
    }
    
    private boolean loadStep(int currentStep)
    {   
        // draw a progress bar to signal startup
        drawProgressBar(graphics, currentStep, pageCount+2);
        
        if (currentStep == 0)
        {
            // create the record store
            try
            {
                // Opening with create set to true makes the store if it is missing. Adding one
                // byte when the store is empty is what makes isFirstRun answer false afterwards.
                RecordStore rs = RecordStore.openRecordStore(storeName, true);
                if (rs.getNumRecords() == 0)
                {
                    byte b[] = {(byte)0};
                    rs.addRecord(b, 0, 1);
                }
                rs.closeRecordStore();
            }
            catch (Exception e)
            {
                System.out.println("Exception in recordstore: "+e);
            }
            // Caches the answer so isFirstRun no longer opens the store during this run.
            saveState = 0;
            
            menuOpen = false;            
            currentPage = 0;
            
            // Every glyph starts at the default width; the blocks below override single indices
            // for the current screen width.
            glyphWidths = new int[100];
            for (int i=0; i<glyphWidths.length; i++)
                glyphWidths[i] = defaultGlyphWidth;
            // Indices are those produced by glyphIndex, so index 0 is the space character.
            if (width == 176)
            {
                glyphWidths[0] = 3;
                glyphWidths[1] = 3;
                glyphWidths[2] = 7;
                glyphWidths[7] = 3;
                glyphWidths[12] = 4;
                glyphWidths[14] = 3;
                glyphWidths[26] = 3;
                glyphWidths[41] = 3;
                glyphWidths[61] = 4;
                glyphWidths[69] = 4;
                glyphWidths[72] = 3;
                glyphWidths[79] = 5;
                glyphWidths[83] = 5;
            }
            else if (width == 240)
            {
                glyphWidths[0] = 4;
                glyphWidths[1] = 3;
                glyphWidths[2] = 5;
                glyphWidths[3] = 10;
                glyphWidths[4] = 7;
                glyphWidths[6] = 10;
                glyphWidths[7] = 3;
                glyphWidths[8] = 5;
                glyphWidths[9] = 5;
                glyphWidths[10] = 7;
                glyphWidths[11] = 9;
                glyphWidths[12] = 3;
                glyphWidths[13] = 5;
                glyphWidths[14] = 3;
                glyphWidths[15] = 6;
                glyphWidths[17] = 5;
                glyphWidths[26] = 3;
                glyphWidths[27] = 3;
                glyphWidths[31] = 7;
                glyphWidths[32] = 13;
                glyphWidths[33] = 11;
                glyphWidths[35] = 9;
                glyphWidths[36] = 9;
                glyphWidths[39] = 10;
                glyphWidths[41] = 3;
                glyphWidths[42] = 7;
                glyphWidths[43] = 10;
                glyphWidths[45] = 11;
                glyphWidths[46] = 9;
                glyphWidths[47] = 10;
                glyphWidths[48] = 9;
                glyphWidths[49] = 10;
                glyphWidths[50] = 9;
                glyphWidths[51] = 9;
                glyphWidths[52] = 9;
                glyphWidths[53] = 9;
                glyphWidths[54] = 11;
                glyphWidths[55] = 15;
                glyphWidths[56] = 9;
                glyphWidths[57] = 9;
                glyphWidths[58] = 9;
                glyphWidths[59] = 11;
                glyphWidths[60] = 11;
                glyphWidths[61] = 4;
                glyphWidths[62] = 9;
                glyphWidths[63] = 9;
                glyphWidths[64] = 11;
                glyphWidths[65] = 10;
                glyphWidths[66] = 9;
                glyphWidths[67] = 11;
                glyphWidths[68] = 10;
                glyphWidths[69] = 4;
                glyphWidths[70] = 9;
                glyphWidths[71] = 9;
                glyphWidths[72] = 3;
                glyphWidths[73] = 8;
                glyphWidths[74] = 9;
                glyphWidths[75] = 9;
                glyphWidths[76] = 9;
                glyphWidths[77] = 11;
                glyphWidths[78] = 9;
                glyphWidths[79] = 4;
                glyphWidths[80] = 10;
                glyphWidths[81] = 9;
                glyphWidths[82] = 9;
                glyphWidths[83] = 5;
                glyphWidths[84] = 11;
            }
            else if (width == 128)
            {
                glyphWidths[0] = 3;
                glyphWidths[1] = 3;
                glyphWidths[3] = 7;
                glyphWidths[6] = 7;
                glyphWidths[7] = 3;
                glyphWidths[8] = 4;
                glyphWidths[9] = 4;
                glyphWidths[10] = 7;
                glyphWidths[12] = 3;
                glyphWidths[14] = 3;
                glyphWidths[32] = 9;
                glyphWidths[41] = 3;
                glyphWidths[45] = 7;
                glyphWidths[49] = 6;
                glyphWidths[55] = 7;
                glyphWidths[61] = 4;
                glyphWidths[69] = 4;
                glyphWidths[72] = 3;
                glyphWidths[74] = 6;
                glyphWidths[79] = 3;
            }
        }
        
        // loading spritesheet
        if (currentStep == 1)
        {
            try
            {
                // loading images
                assets.openPak("/IGA.pak", 4);
                // The buffer is sized from the pack's size table. If the pack ends early, createImage
                // gets a partly filled buffer and the exception is only logged.
                byte buffer[] = new byte[assets.pakSizes[4]];
                assets.readFully(buffer, 0, buffer.length);
                spriteSheet = Image.createImage(buffer, 0, buffer.length);
                buffer = null;
                assets.closePak();
                System.gc();
            }
            catch (Exception e)
            {
                System.out.println("Exception loading sprites: "+e);
            }
        }

        // loading ads splash images
        if (currentStep > 1 && currentStep < pageCount + 2)
        {
            try
            {
                // loading images
                assets.openPak("/IGA.pak", 0+currentStep-2);
                // Steps 2 to pageCount+1 read pack entries 0 to pageCount-1. For example, step 2
                // reads entry 0 into splashImages[0].
                byte buffer[] = new byte[assets.pakSizes[0+currentStep-2]];
                assets.readFully(buffer, 0, buffer.length);
                splashImages[currentStep-2] = Image.createImage(buffer, 0, buffer.length);
                buffer = null;
                assets.closePak();
                System.gc();
            }
            catch (Exception e)
            {
                // A failed entry is only logged, and its slot stays null.
                System.out.println("Exception loading games splash: /ig_"+Integer.toString(currentStep-2)+" Exception: "+e);
            }
        }

        // The step after the last image does no loading; it only reports that loading is finished.
        if (currentStep == pageCount + 2)
            return true;
        return false;
    }
    
    /**
     * Draws the whole frame first and then applies keyAction, so a page change or menu toggle
     * appears on the next frame. It returns true only when the user leaves from the menu.
     */
    private boolean drawFrame()
    {
        graphics.setColor(0xff000000);
        graphics.setClip(0, 0, width, height);
        graphics.fillRect(0, 0, width, height);
        // Start and end colours are 0 and the middle is 0xff, so the background runs black to blue
        // at mid-height and back to black.
        drawGradientBand(graphics, 0, 0xff, 0, false, 0, height);

        // timing signals
        if (System.currentTimeMillis() - lastBlinkTime > blinkPeriod)
        {
            // The blink phase gates both the button box below and the overlay in drawBlinkOverlay.
            blinkOn = !blinkOn;
            lastBlinkTime = System.currentTimeMillis();
        }
        // Each scroll tick moves the offset one pixel. After scrollMax ticks in one direction, the
        // step count resets and the direction flips.
        if (System.currentTimeMillis() - lastScrollTime > scrollPeriod)
        {
            if (scrollDirection == 1)
            {
                if (scrollStep < scrollMax)
                {
                    scrollStep++;
                    scrollOffset++;
                }
                else
                {
                    scrollStep = 0;
                    scrollDirection = -1;
                }
            }
            // This is not an else, so on the tick that flips the direction to -1 this block also
            // runs and the offset turns back at once. With scrollMax 5 the offsets go 1,2,3,4,5,
            // then 4,3,2,1,0, then one still tick, then 1 again.
            if (scrollDirection == -1)
            {
                if (scrollStep < scrollMax)
                {
                    scrollStep++;
                    scrollOffset--;
                }
                else
                {
                    scrollStep = 0;
                    scrollDirection = 1;
                }
            }
            lastScrollTime = System.currentTimeMillis();
        }
       
        // menu mode
        if (menuOpen)
        {
            // While the menu is open the arrows stay flush with the edges and the button stays
            // hidden. Step and direction keep advancing, so the swing resumes from that state
            // after the menu closes.
            scrollOffset = 0;
            blinkOn = false;
        }
       
        // draw image
        if (currentPage < pageCount)
        {
            // The splash image for this page is null if its pack entry failed to load.
            graphics.drawImage(splashImages[currentPage], width >> 1, imageY, Graphics.HCENTER|Graphics.TOP);
            String prep = wrapText(labels[currentPage], width-25);
            // j counts lines as '^' markers plus one. With a 12-pixel font, two lines start at
            // height-28, so the label sits on the bottom edge.
            int j = 1;
            for (int i=0; i<prep.length(); i++)
                if (prep.charAt(i) == '^')
                    j++;
            // draw label
            drawMultiline(graphics, prep, width >> 1, height-j*(glyphHeight+2), glyphHeight+2, Graphics.HCENTER);
        }
        else
        {
            // draw splash
            graphics.drawRegion(spriteSheet, splashSrcX, splashSrcY, splashSrcW, splashSrcH, Sprite.TRANS_NONE, width >> 1, splashY, Graphics.HCENTER|Graphics.TOP);     
            // The operator label wraps 15 pixels narrower than content labels and is centred
            // vertically. Two 14-pixel rows on a 208-pixel screen start at (208-28)>>1 = 90.
            String prep = wrapText(labels[currentPage], width-40);
            int j = 1;
            for (int i=0; i<prep.length(); i++)
                if (prep.charAt(i) == '^')
                    j++;
            // draw label
            drawMultiline(graphics, prep,  width >> 1, (height-j*(glyphHeight+2)) >> 1, glyphHeight+2, Graphics.HCENTER);
        }
        
        if (blinkOn)
        {
            graphics.setColor(0xffff0000);
            graphics.setClip(0, 0, width, height);
            if (currentPage < pageCount)
            {
                // A URL of six characters or fewer counts as absent, and the button is not drawn.
                if (urls[currentPage] == null || urls[currentPage].length() <= 6)
                {}
                else
                {
                    labelWidth = 8+maxLineWidth(buttonLabels[0]);
                    // The box is centred on the screen. With buttonLabels[0] 40 pixels wide on
                    // 176x208, labelWidth is 48 and the box spans x 64 to 112, starting at y
                    // (208-29)>>1 = 89.
                    graphics.fillRect((width-labelWidth) >> 1, (height-rowHeight) >> 1, labelWidth, rowHeight);
                    drawMultiline(graphics, buttonLabels[0], width >> 1, ((height-rowHeight) >> 1)+textOffsetY, glyphHeight, Graphics.HCENTER);
                }
            }
            else
            { 
                if (urls[currentPage] == null || urls[currentPage].length() <= 6)
                {
                }
                else
                {   
                    // Measured as one line, unlike the content-page button, and drawn 40 pixels
                    // below mid-height in a one-row box.
                    labelWidthRight = 8+measureText(buttonLabels[1]);
                    graphics.fillRect((width-labelWidthRight) >> 1, (height >> 1)+40, labelWidthRight, smallRowHeight);
                    drawTextAligned(graphics, buttonLabels[1], width >> 1, ((height >> 1)+40)+textOffsetY, Graphics.HCENTER);
                }
            }
        }

        // draw arrows
        if (!upPressed)
            graphics.drawRegion(spriteSheet, okIconX, okIconY, okIconW, okIconH, Sprite.TRANS_NONE, scrollOffset, (height-okIconH) >> 1, Graphics.TOP|Graphics.LEFT);  
        else
        {
            // The pressed image follows the same scroll offset, so the arrow stays in place while
            // showing its pressed state.
            graphics.drawRegion(spriteSheet, okPressedX, okPressedY, okPressedW, okPressedH, Sprite.TRANS_NONE, scrollOffset, (height-okPressedH) >> 1, Graphics.TOP|Graphics.LEFT);  
            pressFrames++;
        }
        // The right arrow is anchored by its right edge, so a growing scrollOffset moves it left
        // as the left arrow moves right.
        if (!downPressed)
            graphics.drawRegion(spriteSheet, cancelIconX, cancelIconY, cancelIconW, cancelIconH, Sprite.TRANS_NONE, width-scrollOffset, (height-cancelIconH) >> 1, Graphics.TOP|Graphics.RIGHT);  
        else
        {
            graphics.drawRegion(spriteSheet, cancelPressedX, cancelPressedY, cancelPressedW, cancelPressedH, Sprite.TRANS_NONE, width-scrollOffset, (height-cancelPressedH) >> 1, Graphics.TOP|Graphics.RIGHT);  
            pressFrames++;
        }
        // Key handling sets a pressed flag after drawing, so with one arrow pressed, the pressed
        // image shows on the next five frames before both flags clear.
        if (pressFrames > 4)
        {
            upPressed = false;
            downPressed = false;
            pressFrames = 0;
        }

        // Soft-key marks are drawn before the menu panel, so the panel is painted over them.
        drawSoftKeys();
        
        // draw menu
        if (menuOpen)
            assets.drawPanel(graphics, confirmSelected);

        // actions
        switch (keyAction)
        {
            // Codes 5 and 6 have an effect only while the menu is open.
            case 5:
                if (menuOpen)
                    confirmSelected = !confirmSelected;
                break;
            case 6:
                if (menuOpen)
                    confirmSelected = !confirmSelected;
                break;
            case 3: // previous page
                if (menuOpen)
                    confirmSelected = !confirmSelected;
                else
                {
                    upPressed = true;
                    // Going back from the first page wraps to the operator page at index
                    // pageCount.
                    if (currentPage > 0)
                        currentPage--;
                    else 
                        currentPage = pageCount;
                }
                break;
            case 4: // next page
                if (menuOpen)
                    confirmSelected = !confirmSelected;
                else
                {
                    downPressed = true;
                    // Going forward from the operator page wraps to page 0.
                    if (currentPage < pageCount)
                        currentPage++;
                    else
                        currentPage = 0;
                }
                break;
            case 1: // select
                if (menuOpen)
                {
                    // A true confirmSelected closes the menu. A false one leaves the screen: it
                    // clears loaded and loadCounter so the next update reloads from step 0, and
                    // resets confirmSelected so the menu opens on true next time.
                    if (confirmSelected)
                        menuOpen = false;
                    else
                    {
                        loaded = false;
                        loadCounter = 0;
                        confirmSelected = true;
                        return true;
                    }
                }
                else
                {
                    // This uses the same six-character test that decides whether the button is
                    // drawn, so select does nothing on pages without a button.
                    if (urls[currentPage] != null && urls[currentPage].length() > 6)
                        openDownload(currentPage);
                }
                break;
            case 2: // toggle menu
                if (menuOpen)
                    menuOpen = false;
                else
                    menuOpen = true;
                break;
        }
        return false;
    }
    
    /**
     * The highlight mark appears only when the page has a usable URL or the menu is open. The
     * opposite corner shows the select-pressed mark while the menu is open and the indicator
     * otherwise. softKeysOnTop true puts the highlight bottom-left.
     */
    public void drawSoftKeys()
    {
        if (softKeysOnTop)
        {
            if ((urls[currentPage] != null && urls[currentPage].length() > 6) || menuOpen)
                graphics.drawRegion(spriteSheet, highlightX, highlightY, highlightW, highlightH, Sprite.TRANS_NONE, 0, height, Graphics.BOTTOM|Graphics.LEFT);  
            if (menuOpen)
                graphics.drawRegion(spriteSheet, selectPressedX, selectPressedY, selectPressedW, selectPressedH, Sprite.TRANS_NONE, width, height, Graphics.BOTTOM|Graphics.RIGHT);  
            else
                graphics.drawRegion(spriteSheet, indicatorX, indicatorY, indicatorW, indicatorH, Sprite.TRANS_NONE, width, height, Graphics.BOTTOM|Graphics.RIGHT);  
        }
        else
        {
            if ((urls[currentPage] != null && urls[currentPage].length() > 6) || menuOpen)
                graphics.drawRegion(spriteSheet, highlightX, highlightY, highlightW, highlightH, Sprite.TRANS_NONE, width, height, Graphics.BOTTOM|Graphics.RIGHT);  
            if (menuOpen)
                graphics.drawRegion(spriteSheet, selectPressedX, selectPressedY, selectPressedW, selectPressedH, Sprite.TRANS_NONE, 0, height, Graphics.BOTTOM|Graphics.LEFT);  
            else
                graphics.drawRegion(spriteSheet, indicatorX, indicatorY, indicatorW, indicatorH, Sprite.TRANS_NONE, 0, height, Graphics.BOTTOM|Graphics.LEFT);  
        }
    }
    
    /**
     * Answers from the saveState cache once known. Otherwise it opens the store, which creates an
     * empty store if none exists, and treats any record as proof of an earlier load.
     */
    public boolean isFirstRun()
    {
        if (saveState == -1)
        {
            try  
            {
                RecordStore rs = RecordStore.openRecordStore(storeName, true);
                // A record exists only after load step 0 has run in some session.
                if (rs.getNumRecords() > 0)
                {
                    rs.closeRecordStore();
                    saveState = 0;
                    return false;
                }
                rs.closeRecordStore();
                saveState = 1;
                return true;
            }
            catch (Exception e)
            {
                // The failure is not cached, so the next call tries the store again.
                System.out.println("Exception in recordstore: "+e);
                return true;
            }
        }
        else if (saveState == 0)
            return false;
        else if (saveState == 1)
            return true;
        // Reached only for saveState values other than -1, 0 and 1, which nothing in this class
        // assigns.
        return false;
    }

    /**
     * Flashes an icon at screenX, screenY only while isFirstRun is true, so it stops once the
     * screen has loaded and written its record.
     */
    public void drawBlinkOverlay(Graphics graphics, int screenX, int screenY)
    {
        if (!isFirstRun())
            return;

        // timing signals
        if (System.currentTimeMillis() - lastBlinkTime > blinkPeriod)
        {
            // Uses the shared static blinkOn, so calling this in the same period as drawFrame
            // keeps both in one phase.
            blinkOn = !blinkOn;
            lastBlinkTime = System.currentTimeMillis();
        }
       
        if (blinkOn)
        {
            // Pack entry 3 is read the first time the blink is on and kept until releaseImages.
            if (overlayImage == null)
            {
                try
                {
                    // loading images
                    assets.openPak("/IGA.pak", 3);
                    byte buffer[] = new byte[assets.pakSizes[3]];
                    assets.readFully(buffer, 0, buffer.length);
                    overlayImage = Image.createImage(buffer, 0, buffer.length);
                    buffer = null;
                    assets.closePak();
                    System.gc();
                }
                catch (Exception e)
                {
                    System.out.println("Exception loading sprites: "+e);
                }
            }
            // The image's left edge sits at screenX, and it is centred vertically on screenY.
            graphics.drawImage(overlayImage, screenX, screenY, Graphics.VCENTER|Graphics.LEFT);
        }
    }
    
    // maps a character code to its glyph index in the sprite font
    public int glyphIndex(int letter)
    {
        // Codes below 91 map directly: space (32) gives 0 and 'A' (65) gives 33. Codes below 32
        // give a negative index; measureText and drawTextAligned skip only '\r', '\n' and '^'
        // before calling here.
        if (letter < 91)
            return letter-32;
        // Each listed code above 90 gets its own index, 59 through 84, in the order shown.
        switch(letter)
        {
            case 193:
                return 91-32;
            case 211:
                return 92-32;
            case 205:
                return 93-32;
            case 201:
                return 94-32;
            case 218:
                return 95-32;
            case 196:
                return 96-32;
            case 214:
                return 97-32;
            case 220:
                return 98-32;
            case 192:
                return 99-32;
            case 210:
                return 100-32;
            case 204:
                return 101-32;
            case 200:
                return 102-32;
            case 217:
                return 103-32;
            case 161:
                return 104-32;
            case 191:
                return 105-32;
            case 223:
                return 106-32;
            case 199:
                return 107-32;
            case 209:
                return 108-32;
            case 194:
                return 109-32;
            case 202:
                return 110-32;
            case 206:
                return 111-32;
            case 212:
                return 112-32;
            case 219:
                return 113-32;
            case 203:
                return 114-32;
            case 207:
                return 115-32;
            case 195:
                return 116-32;
            default:
                // A character with no glyph of its own past the 100-entry width table is drawn
                // as a space.
                return letter < 100 ? letter : 0;
        }
    }

    /**
     * Sums glyph advances and skips line-break characters. For example, "AB" at width 176 is 7+7 =
     * 14 pixels, since neither glyph is overridden.
     */
    public int measureText(String txt)
    {
        int width = 0;
        for (int j=0; j<txt.length(); j++)
        {
            if (!(txt.charAt(j) == '^' || txt.charAt(j) == '\r' || txt.charAt(j) == '\n'))
                width += (int)glyphWidths[glyphIndex(txt.charAt(j))];
        }
        return width;
    }
    
    // inserts '^' line breaks so that no line exceeds maxLabelWidth
    public String wrapText(String txt, int maxLabelWidth)
    {
        int width = 0;
        int cutIndex = 1;
        int glyphWidth = 0;
        String currentWord = "";
        String prevWord = "";
        String prevTxt = "";
        
        // Text narrower than the limit returns unchanged. The test is strict, so text exactly at
        // the limit goes through splitting.
        width = measureText(txt);
        if (width < maxLabelWidth)
            return txt;

        // split up in words
        int cut = txt.indexOf(' ');
        // Splitting needs a space after position 0. Text with no space, or one starting with a
        // space, returns unchanged even when too wide.
        if (cut > 0)
        {
            currentWord = txt.substring(0, cut);
            width = measureText(currentWord);
            // Each pass takes the next word with its leading space. For "AB CD EF" at width 176
            // with limit 40: AB is 14, " CD" brings it to 31, " EF" would make 48, so the result
            // is "AB CD^EF".
            while (cutIndex > 0)
            {
                prevTxt += currentWord;
                currentWord = txt.substring(cut, txt.length());
                // Searches past the current space for the next one. The increment turns -1 (no
                // more spaces) into 0, which marks the last word and ends the loop.
                cutIndex = currentWord.substring(1, currentWord.length()).indexOf(' ');
                if(++cutIndex > 0)
                    currentWord = txt.substring(cut, cut+cutIndex);
                width += measureText(currentWord);

                // An overflowing word swaps its leading space for '^', and the running width
                // restarts from that word alone. A single word wider than the limit is never
                // broken.
                if (width > maxLabelWidth)
                {
                    prevWord = currentWord;
                    currentWord = "^"+prevWord.substring(1,prevWord.length());
                    width = measureText(prevWord.substring(1,prevWord.length()));
                    prevWord = null;
                }
                // Middle words are appended at the top of the next pass; only the last word is
                // appended here.
                if (cutIndex <= 0)
                    prevTxt += currentWord;
                cut += cutIndex;
            }
        }
        else
        {
            prevTxt = txt;
        }
        return prevTxt;
    }

    /**
     * Draws each '^'-separated line rowHeight pixels below the previous one, all with the same
     * horizontal alignment.
     */
    public void drawMultiline(Graphics graphics, String txt, int x, int y, int rowHeight, int alignment)
    {
        String currentLine = "";
        int width = 0;
        int cut = 0;
        cut = txt.indexOf('^');
        
        // A '^' at position 0 stops the splitting, and the remainder is drawn as one line with the
        // marker skipped.
        while (cut > 0)
        {
            currentLine = txt.substring(0, cut);
            drawTextAligned(graphics, currentLine, x, y, alignment);
            txt = txt.substring(cut+1, txt.length());
            cut = txt.indexOf('^');
            y += rowHeight;
        }

        // last line
        drawTextAligned(graphics, txt, x, y, alignment);
    }
    
    /**
     * Returns the widest '^'-separated line, used to size the content-page button box.
     */
    public int maxLineWidth(String txt)
    {
        int cut = 0;
        int width = 0;
        int maxWidth = 0;
        String currentLine = "";
        cut = txt.indexOf('^');
        
        while (cut > 0)
        {
            currentLine = txt.substring(0, cut);
            if (measureText(currentLine) > maxWidth)
                maxWidth = measureText(currentLine);
            txt = txt.substring(cut+1, txt.length());
            cut = txt.indexOf('^');
        }
        if (measureText(txt) > maxWidth)
            maxWidth = measureText(txt);
        
        return maxWidth;
    }

    /**
     * Any alignment other than RIGHT or HCENTER treats x as the left edge. With HCENTER, a
     * 48-pixel string at x 88 starts at 64.
     */
    public void drawTextAligned(Graphics graphics, String txt, int x, int y, int alignment)
    {
        int cursorX = x;
        int width = measureText(txt);
        int cursorY = y;
        switch (alignment)
        {
            case Graphics.RIGHT:
                cursorX = x-width;
                break;
            case Graphics.LEFT:
                cursorX = x;
                break;
            case Graphics.HCENTER:
                cursorX = x-(width >> 1);                             
                break;
        }

        for (int j=0; j<txt.length(); j++)
        {
            if (!(txt.charAt(j) == '^' || txt.charAt(j) == '\r' || txt.charAt(j) == '\n'))
            {
                // draw the glyph
                drawGlyph(graphics, txt.charAt(j), cursorX, cursorY);
                cursorX += (int)glyphWidths[glyphIndex(txt.charAt(j))];
            }
        }
    }

    public void drawGlyph(Graphics graphics, int chr, int x, int y)
    {
        int index = glyphIndex(chr);
        // The sprite sheet holds glyphs in rows of 16 cells of 16x16 pixels. Index 33 reads from
        // (16, 32), using that glyph's table width and the font height.
        graphics.drawRegion(spriteSheet, 16*(index%16), 16*(index>>4), glyphWidths[index], glyphHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP|Graphics.LEFT);
    }
    
    /**
     * Fills rows in 5-pixel bands, blending startColor at the top to midColor at mid-height and on
     * to endColor at the bottom. deployed false resets the clip to the full screen first.
     */
    public void drawGradientBand(Graphics graphics, int startColor, int midColor, int endColor, boolean deployed, int beginY, int endY)
    {
        if (!deployed)
            graphics.setClip(0, 0, width, height);
        
        // Both limits round down to a multiple of 5 so the bands line up whatever range is asked
        // for.
        int startY = (beginY / 5) * 5;
        int _endY = (endY / 5) * 5;
        int halfHeight = height >> 1;
        
        for (int y = startY; y <= _endY; y += 5)
        {
            int currentColor = 0;            
            // Each channel is a weighted mix of its two end colours. With height 220, start 0 and
            // mid 0xff, y = 55 gives blue 255*55/110 = 127. In the lower half, y = 165 gives
            // 255*(220-165)/110 = 127 again.
            if (y < halfHeight)
                currentColor =
                    ((((midColor >> 16) & 0xff)*y/halfHeight+        // red
                 (((startColor >> 16) & 0xff)*(halfHeight-y)/halfHeight)) << 16)|
                    ((((midColor >> 8) & 0xff)*y/halfHeight+         // green
                 (((startColor >> 8) & 0xff)*(halfHeight-y)/halfHeight)) << 8)| 
                    (((midColor & 0xff)*y/halfHeight+               // blue
                 ((startColor & 0xff)*(halfHeight-y)/halfHeight))); 
            else
                currentColor =
                    ((((endColor >> 16) & 0xff)*(y-halfHeight)/halfHeight+   // red
                 (((midColor >> 16) & 0xff)*(height-y)/halfHeight)) << 16)|
                    ((((endColor >> 8) & 0xff)*(y-halfHeight)/halfHeight+    // green
                 (((midColor >> 8) & 0xff)*(height-y)/halfHeight)) << 8)| 
                    (((endColor & 0xff)*(y-halfHeight)/halfHeight+          // blue
                 ((midColor & 0xff)*(height-y)/halfHeight)));             
            // MIDP setColor ignores the top byte, so only the 24-bit blend matters here.
            graphics.setColor(0xff000000 | currentColor);
            graphics.fillRect(0, y, width, 5);
        }
    }
        
    /**
     * mode indexes urls, so any page from 0 to pageCount works. A failed platformRequest, such as
     * when no handler exists, is only logged.
     */
    public void openDownload(int mode)
    {
        try
        {
            ((MIDlet)midlet).platformRequest(urls[mode]);
        }
        catch (Exception e)
        {
            System.out.println("Cannot start download...");
        }
    }
        
    /**
     * Drops the image and glyph-table references so the garbage collector can reclaim them.
     * Drawing again needs the load steps, which update restarts because loaded was cleared.
     */
    public void releaseImages()
    {
        glyphWidths = null;
        overlayImage = null;
        for (int i=0; i<pageCount; i++)
            splashImages[i] = null;
        spriteSheet = null;
        overlayImage = null;
        System.gc();
    }
    
    /**
     * Redraws the background and a bar a quarter of the way in, at two thirds of the height, half
     * the screen wide and 10 pixels tall.
     */
    private void drawProgressBar(Graphics graphics, int counter, int maxCounter)
    {
        drawGradientBand(graphics, 0, 0xff, 0, false, 0, height);

        graphics.setColor(0x00ffffff);
        graphics.drawRect(width >> 2, 2*height/3, width >> 1, 10);
        // The fill grows with each step. On a 176-pixel screen with pageCount 3, step 2 fills
        // 88*2/5 = 35 pixels.
        graphics.fillRect(width >> 2, 2*height/3, (width >> 1)*counter/maxCounter, 10);
    }
}
