/*
 * Draws every frame of the game screen and manages which sprite images are held in memory. The
 * load and unload methods fill or clear slots of the static spriteImages array by level set or
 * screen group. paint first draws the world back to front: the cached backdrop, the scrolling
 * ground, particle layers, the track with its end platforms and poles, the path sprites and the
 * HUD. It then adds an overlay chosen by MathUtil.currentScreen. All sprites go through
 * drawSprite, which reads the packed frameTable and frameSizes that the constructor builds, so a
 * Units must exist before anything is drawn. targetX, targetType and targetDist are shared static
 * state: drawTrack sets them, the HUD reads them and drawEnds clears them.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class Units {

    /**
     * Set only through setTheme, which caps it at 2. It selects the backdrop bands, the ground
     * image and the bar-scale floor in targetScore.
     */
    static int theme;
    /**
     * The theme that backBuffer was last repainted for. It is updated only in the repaint branch
     * of drawCachedBackground, not when the buffer is first created.
     */
    private static int lastTheme;

    /**
     * Off-screen screen-sized image holding the backdrop, so the bands are not refilled every
     * frame.
     */
    static Image backBuffer;

    static int[] shadeColors    = {0x77dd22, 0x66cc11, 0x55bb11, 0x55aa11, 0x559911};
    static int[] lightShades    = {0xddddcc, 0xeeeedd, 0xffeedd, 0xffffee, 0xffffff};
    /**
     * Given to PopupPanel.init when the theme is 1; paletteNight below is used for every
     * other theme.
     */
    static final int[] paletteDay = {0xffffff, 0xff, 0xffffff, 0x223366, 0x223366, 0x999999, 0x5599, 0xffffff, 0x777777};
    static final int[] paletteNight = {0x0, 0xff, 0x0, 0xaaddff, 0xaaddff, 0x999999, 0x5599, 0xffffff, 0x777777};
    /**
     * One colour per 3-pixel strip of the HUD band drawn by drawHud, so it needs at least four
     * entries.
     */
    static int[] stripeColors   = {0xddeeff, 0xaaddff, 0x99ccff, 0x88bbee};


    // frameTable[spriteId][frameIndex] = (frameIndex << 16) | transform flags   (flags in the low 16 bits)
    static int[][] frameTable;
    // frameSizes[spriteId*2] = (frameW<<16)|frameH ; frameSizes[spriteId*2+1] = (cols<<16)|rows
    static int[] frameSizes;

    /**
     * Track colour cycles; setTheme picks one as currentPalette. drawTrack indexes with (i>>1) %
     * length, so each colour covers two consecutive segments before moving on.
     */
    static int[] palette0 =       {0xffbb00, 0xff9900, 0xff6600, 0xee4400, 0xee2233, 0xee1155, 0xee1188, 0xdd00aa, 0xee1188, 0xee4477, 0xff6644, 0xff8833, 0xffaa11};
static int[] palette1 =       {0x11ff66, 0x44ff44, 0x77ff33, 0xaaff11, 0xccee11, 0xbbcc11, 0x99bb66, 0x779988, 0x4477bb, 0x1166ee, 0x1199cc, 0x11cc99};
static int[] palette2 =       {0xff11dd, 0xff3388, 0xff4444, 0xff6611, 0xcc7700, 0x888800, 0x559900, 0x119911, 0x338844, 0x556666, 0x885588, 0xcc33bb};

    /**
     * Stays palette0 until setTheme runs.
     */
    static int[] currentPalette = palette0;

    // Index of the last special path point (sentinel = none)
    private int lastHitIndex = -8;

   /**
    * World x of the first flagged path point found past the right screen edge, or -1 while none is
    * pending. drawTrack sets it and drawEnds resets it once the camera gets near.
    */
   static int targetX=-1;
    /**
     * Bits 16–23 of that point's flags; it is nonzero whenever set. drawTargetMarker draws frame
     * targetType-1.
     */
    static int targetType=-1;
    /**
     * Screen distance to the target when it was found. It is always greater than the screen width,
     * so it is never zero while a target is pending.
     */
    static int targetDist = 0;
    /**
     * Running average behind the meter length; drawMeter moves it halfway toward the new reading
     * each frame.
     */
    int smoothedValue;
    /**
     * Right edge of the score digits, six sevenths of the screen width. It is computed once when
     * the class initialises, so GameMIDlet.screenWidth must already be set by then.
     */
    static final int scoreX = GameMIDlet.screenWidth - GameMIDlet.screenWidth/7;

    /**
     * Default backdrop bands from top to bottom, paired index for index with bandHeights.
     */
    private static int[] bandColors    = {0x7799ee, 0x88bbee, 0x99ccee, 0xaaddff, 0xbbeeff};
    private static int[] bandHeights;

    /**
     * Backdrop bands for theme 1. drawBackdrop stops once the bands reach the screen height, so
     * the heights must add up to that before their array runs out.
     */
    private static int[] altBandColors = {0x001122, 0x001133, 0x112244, 0x112255, 0x113355, 0x223366, 0x444466, 0x555555, 0x776655, 0x998855, 0xbb8844, 0xcc9944, 0xccaa44, 0xccaa44, 0xddcc66, 0xdddd77, 0xdddd88};
    private static int[] altBandHeights;

    /**
     * Source of the per-frame game state: wipe counters, scores, flags and the text argument
     * arrays.
     */
    private final DCLoop game;
    /**
     * Builds the static frame tables and the band heights, which depend on the screen size. Every
     * drawSprite call relies on those tables, so construction must come first.
     */
    Units(DCLoop game) {
        this.game = game;
        initFrameTable();
        initSpriteSizes();
        // The last band is a whole screen high, so the backdrop loop always ends by the fifth band
        // whatever the rounding.
        bandHeights = new int[]{GameMIDlet.screenHeight / 5, GameMIDlet.screenHeight/8, GameMIDlet.screenHeight/20, GameMIDlet.screenHeight/13, GameMIDlet.screenHeight};
        altBandHeights = new int[]{GameMIDlet.screenHeight / 6, GameMIDlet.screenHeight/14, GameMIDlet.screenHeight/12, GameMIDlet.screenHeight/9, GameMIDlet.screenHeight/9, GameMIDlet.screenHeight/9, GameMIDlet.screenHeight/24, GameMIDlet.screenHeight/40, GameMIDlet.screenHeight/40, GameMIDlet.screenHeight/40, GameMIDlet.screenHeight/40, GameMIDlet.screenHeight/50, GameMIDlet.screenHeight/50, GameMIDlet.screenHeight/50, GameMIDlet.screenHeight/24, GameMIDlet.screenHeight/2};
       };

    /**
     * Loads any missing HUD sprites, the sprite set for this level and its ground image. Slots
     * that are already filled are skipped, so calling it again costs little.
     */
    final void loadLevel(int levelIndex) {
        int setIndex;
        int mask;

        for (int i = 0; i < hudSprites.length; i++) {
            if (spriteImages[hudSprites[i]] == null) {
                spriteImages[hudSprites[i]] = ImageBank.loadImage(spriteIds[hudSprites[i]]);
            }
        }

        // The same setIndex chooses both the DCLoop.levelData sprite list and the groundSprites
        // entry, so the two stay matched.
        setIndex = MathUtil.min(levelIndex, 2);
        int[] spriteGroup = DCLoop.levelData(setIndex);
        for (int i1 = 0; i1 < spriteGroup.length; i1++) {
            if (spriteImages[spriteGroup[i1]] == null) {
                spriteImages[spriteGroup[i1]] = ImageBank.loadImage(spriteIds[spriteGroup[i1]]);
            }
        }
        if (spriteImages[groundSprites[setIndex]] == null) {
            spriteImages[groundSprites[setIndex]] = ImageBank.loadImage(spriteIds[groundSprites[setIndex]]);
            // frameSizes[id<<1] holds the frame width in the high 16 bits and the height in the
            // low 16. The ground image is tiled at its real width.
            mask = frameSizes[groundSprites[setIndex] << 1];
            if (spriteImages[groundSprites[setIndex]].getWidth() != mask >> 16) {
                // Only the width half is replaced and the height is kept. For example, (24<<16)|16
                // with a 32-pixel-wide image becomes (32<<16)|16.
                mask = spriteImages[groundSprites[setIndex]].getWidth() << 16 | mask & 65535;
                frameSizes[groundSprites[setIndex] << 1] = mask;
            }
        }
    }

    /**
     * Loads slice group*10 to group*10+9 of spriteIndexes. Group 4 also loads the level's sprite
     * set and ground image, using the same width fix as loadLevel.
     */
    final void loadGroup(int group,int levelIndex) {
        int setIndex;
        int mask;
        for (int i2 = group * 10; i2 < group * 10 + 10; i2++) {
            // spriteIndexes has 28 entries, so group 2 covers indexes 20–27 only and higher groups
            // load nothing from this table.
            if (i2 < spriteIndexes.length) {
                if (spriteImages[spriteIndexes[i2]] == null) {
                    spriteImages[spriteIndexes[i2]] = ImageBank.loadImage(spriteIds[spriteIndexes[i2]]);
                }
            }
        }
        if (group == 4) {
            setIndex = MathUtil.min(levelIndex, 2);
            int[] spriteGroup = DCLoop.levelData(setIndex);
            for (int i3 = 0; i3 < spriteGroup.length; i3++) {
                if (spriteImages[spriteGroup[i3]] == null) {
                    spriteImages[spriteGroup[i3]] = ImageBank.loadImage(spriteIds[spriteGroup[i3]]);
                }
            }
            if (spriteImages[groundSprites[setIndex]] == null) {
                spriteImages[groundSprites[setIndex]] = ImageBank.loadImage(spriteIds[groundSprites[setIndex]]);
                mask = frameSizes[groundSprites[setIndex] << 1];
                if (spriteImages[groundSprites[setIndex]].getWidth() != mask >> 16) {
                    mask = spriteImages[groundSprites[setIndex]].getWidth() << 16 | mask & 65535;
                    frameSizes[groundSprites[setIndex] << 1] = mask;
                }
            }
        }
    }

    /**
     * Clears the ground and level-set slots so their images can be collected. loadLevel or
     * loadGroup(4) must run again before those sprites are drawn.
     */
    final void unloadGroup(int levelIndex) {
        int setIndex = MathUtil.min(levelIndex, 2);
        spriteImages[groundSprites[setIndex]] = null;
        int[] spriteGroup = DCLoop.levelData(setIndex);
        for (int i4 = 0; i4 < spriteGroup.length; i4++) {
            spriteImages[spriteGroup[i4]] = null;
        }
    }

    /**
     * Also clears the level set. hudSprites entries 27 and 34 are not in spriteIndexes and stay
     * loaded; 41 is in both lists and is cleared.
     */
    final void unloadAll(int levelIndex) {
        for (int i5 = 0; i5 < spriteIndexes.length; i5++) {
            spriteImages[spriteIndexes[i5]] = null;
        }
        unloadGroup(levelIndex);
    }

    /**
     * Centres image 50 at a quarter of the screen height and overlays sprite 35 frame 3-id, anchor
     * 3 being HCENTER|VCENTER. Screens 19, 20 and 21 pass 3, 2 and 1 and so get frames 0, 1 and 2.
     * Resetting lastHitIndex lets drawTrack's overdraw skip start over.
     */
    private final void drawResult(Graphics g, int id) {
        g.drawImage(spriteImages[50], GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight / 4, 3);
        drawSprite(g, 35, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight / 4, 3 - id, 3);
        lastHitIndex = -8;
    }

    /**
     * Wrapped lines for screen 17. They are computed while titleLines is null and reset only by
     * the closing wipe on screens 9 and 18.
     */
    private String[] titleLines;
    private String[] hintLines;

    /** Lines produced by the last text-wrap pass (drawn by {@link #paint}). */
    public String[] wrappedText = null;
    /** The source text that {@link #wrappedText} was produced from. */
    private String[] lastSource = null;

    /** Game state that {@link #wrappedText} was wrapped for (force re-wrap on state change). */
    private int lastState = -666;
    /** Message index that {@link #wrappedText} was wrapped for (force re-wrap on index change). */
    private int lastIndex = -666;

    /**
     * Scratch output of MathUtil.sinCos, reused by drawEnds for each particle; its contents are
     * overwritten on every call.
     */
    private static int[] sinCosOut = new int[2];

    /**
     * Draws the world and then at most one overlay. When a popup is busy the overlay is the framed
     * popup window; otherwise it is picked by currentScreen.
     */
    final void paint(Graphics g, boolean pause) {

        Font font;

        // On a screen change the text caches are dropped, so the new screen wraps its own text.
        if (lastState != MathUtil.currentScreen) {
            lastState = MathUtil.currentScreen;
            lastIndex = -666;
            wrappedText = null;
            lastSource = null;
        }
        drawWorld(g);
        // Particles are advanced after they have been drawn, so this frame shows their previous
        // positions.
        ParticleSystem.updateAll(game.scrollOffset,game.cameraMoveY);

        // hintOpening is a one-shot: its frame draws the popup without scrolling and hands over
        // to hintShown, whose frames call scroll(0) and repaint until the flag is cleared elsewhere.
        if (DCLoop.hintOpening) {
            drawFrame(g);
            PopupPanel.paint(g);
            DCLoop.hintOpening = false;
            DCLoop.hintShown = true;
            return;
        }

        if (DCLoop.hintShown) {
            drawFrame(g);
            PopupPanel.scroll(0);
            PopupPanel.paint(g);
            return;
        }

        int w, h;

        switch (MathUtil.currentScreen) {

            // Opening wipe. wipeTickEnd rises by one per paint and the band grows from
            // MathUtil.min(tick*10, 60 + sprite 26's frame height). It stays centred, with sprite 23
            // tiled along its top (frame 0) and bottom (frame 1).
            case 7: {
                int BarHeight2 = MathUtil.min(game.wipeTickEnd++ * 10, 60+(frameSizes[52] & 0xffff));
                int YPos2 = (GameMIDlet.screenHeight >> 1) - (BarHeight2 >> 1);
                // frameSizes[46] is sprite 23's size entry (23<<1), so the step is that tile's
                // width.
                for (int i = 0; i < GameMIDlet.screenWidth; i += frameSizes[46] >> 16) {
                    drawSprite(g, 23, i, YPos2 - (frameSizes[46] & 0xffff), 0, 20);
                    drawSprite(g, 23, i, YPos2 + BarHeight2, 1, 20);
                }
                g.setColor(0xffffee);
                g.fillRect(0, YPos2, GameMIDlet.screenWidth, BarHeight2);
                return;
            }
            case 16:
            case 0:
                // While the counter is 30 or less, wipeBarsEnd draws the bars; after that the
                // screen shows only the world.
                if (game.wipeTickEnd <= 30) {
                    game.wipeBarsEnd(g, false);
                    return;
                }
                return;
            case 9:
            // Closing wipe: the band shrinks as wipeTick rises, and nothing is drawn once the
            // clamped height reaches 0. Clearing titleLines makes the next visit to screen 17
            // re-wrap its text.
            case 18: {
                titleLines = null;
                w = frameSizes[52] & 0xffff;
                int barHeight = MathUtil.min(w - game.wipeTick++ * 10, 60 + w);
                int top = MathUtil.max(barHeight,0);
                if (top == 0) {
                    return;
                }
                top = (GameMIDlet.screenHeight >> 1) - (top >> 1);
                for (int x = 0; x < GameMIDlet.screenWidth; x += frameSizes[46] >> 16) {
                    drawSprite(g, 23, x, top - (frameSizes[46] & 0xffff), 0, 20);
                    drawSprite(g, 23, x, top+barHeight, 1, 20);
                }
                g.setColor(0xffffee);
                g.fillRect(0, top, GameMIDlet.screenWidth,barHeight);
                return;
            }
            case 10:
                 // Only game mode 3 has this overlay. textArgs[0] is the level score and
                 // textArgs[1] is message 139 or 140 by the sign of bonusCount with its absolute
                 // value, or empty when the count is zero.
                 if(game.gameMode == 3){
                    game.textArgs[0] = String.valueOf(game.levelScore);
                    game.numberArgs[0] = String.valueOf( game.bonusCount >= 0 ? game.bonusCount : -game.bonusCount);
                    String text1 = ImageBank.getFormattedString(game.bonusCount > 0 ? 139 : 140, game.numberArgs);
                    if(game.bonusCount == 0)text1 ="";
                    game.textArgs[1] = text1; 
                    Font font3 = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    // The check compares array references. As long as textArgs stays the same
                    // array, the text is wrapped once per visit to the screen.
                    if (wrappedText == null || game.textArgs != lastSource) {
                        lastSource = game.textArgs;
                        wrappedText = PopupPanel.wrap(ImageBank.getFormattedString(63, game.textArgs), GameMIDlet.screenWidth - 16, font3);
                    }
                    drawBanner(g);
                    g.setColor(0);
                    g.setFont(font3);
                    for (int i = 0; i < wrappedText.length; i++) {
                        // Lines are top-centred (anchor 17) starting 30 pixels below the banner
                        // top, one font height apart.
                        g.drawString(wrappedText[i], GameMIDlet.screenWidth >> 1, (GameMIDlet.screenHeight >> 1) - (((frameSizes[52] & 0xffff) >> 1) + 30 + 15) + i * font3.getHeight() + 30, 17);
                    }
                    PopupPanel.scroll(0);
                    PopupPanel.paint(g);
                    return;
                }
                return;
            case 8: {
                g.setColor(0xffffee);
                // Sprite 26's frame height. The line of text starts 20 pixels past that distance
                // from the left, to clear image 26 drawn at x 10.
                int originY = frameSizes[52] & 0xffff;
                drawBanner(g);
                int top = (GameMIDlet.screenHeight >> 1) - ((originY >> 1) + 30 + 15);
                if (game.pendingTarget != -1) {
                    g.drawImage(spriteImages[26], 10, top + 30, 20);
                    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                    g.setColor(0x000000);
                    g.setFont(font);
                    int textX = originY + 20;
                    // The text is wrapped again when pendingTarget changes. Message 119 +
                    // pendingTarget is filled with extraScore.
                    if (wrappedText == null || game.pendingTarget != lastIndex) {
                        lastIndex = game.pendingTarget;
                        wrappedText = PopupPanel.wrap(ImageBank.getFormattedString(119 + game.pendingTarget, new String[]{"" + game.extraScore}), GameMIDlet.screenWidth - textX, font);
                    }
                    for (int i = 0; i < wrappedText.length; i++) {
                        g.drawString(wrappedText[i], textX, top + i * font.getHeight() + 30, 20);
                    }
                }
                PopupPanel.scroll(0);
                PopupPanel.paint(g);
                return;
            }
            case 17: {
                drawBanner(g);
                PopupPanel.scroll(0);
                PopupPanel.paint(g);
                // The text starts 7 pixels below the top of a box that extends 15 pixels past half
                // of sprite 26's height on each side of the screen centre.
                int bannerHeight = (frameSizes[52] & 0xffff) >> 1;
                h = (GameMIDlet.screenHeight >> 1) - (bannerHeight + 15 + 15) + 7;
                w = GameMIDlet.screenWidth - 16;
                font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
                int i1 = font.getHeight();
                g.setFont(font);
                g.setColor(0x000000);
                // numberArgs is read only when titleLines is null, so changes to it while the
                // cache is held are not shown.
                game.numberArgs[0] = String.valueOf(game.roundScore % 5 + 1);
                if (titleLines == null) {
                    titleLines = PopupPanel.wrap(ImageBank.getFormattedString(142, game.numberArgs), w, font);
                    hintLines = PopupPanel.wrap(ImageBank.getString(144), w, font);
                }
                String strLeft = String.valueOf(game.penalty);
                // h advances after every line except the last, so the value sits on the row of the
                // last wrapped line.
                for (int i = 0; i < titleLines.length; i++) {
                    g.drawString(titleLines[i], 8, h, 20);
                    if (i != titleLines.length - 1) {
                        h += i1;
                    }
                }
                // If the last line plus a wide number would not fit in w, the value drops to its
                // own row. It is right-aligned at 8+w with anchor 24 (TOP|RIGHT).
                if (font.stringWidth(titleLines[titleLines.length - 1] + " 10000") > w) {
                    h += i1;
                }
                if (game.penalty > 0) {
                    g.drawString(strLeft, 8 + w, h, 24);
                }

                h += i1;
                strLeft = String.valueOf(game.bonusLeft);
                for (int i = 0; i < hintLines.length; i++) {
                        g.drawString(hintLines[i], 8, h, 20);
                    if (i != hintLines.length - 1) {
                        h += i1;
                    }
                }
                if (font.stringWidth(hintLines[hintLines.length - 1] + " 100000") > w) {
                    h += i1;
                }
                g.drawString(strLeft, 8 + w, h, 24);
                h += i1 * 2;
                int hiScore = targetScore(theme);
                // The divisor is at least targetScore(theme), never below 7000, so it cannot be zero.
                // Example: w 160, bonusLeft 3500, best 5000 on theme 0 gives 160*3500/7000 = 80.
                int barFull = w * game.bonusLeft / MathUtil.max(DCLoop.bestScores[theme], hiScore);
                int x = MathUtil.min(barFull, w);
                // Image 49 is tiled across the bar width using sprite 49's frame width
                // (frameSizes[98]); image 48 marks the level, anchored BOTTOM|HCENTER (33).
                for (int tile = 0; tile < w; tile += frameSizes[98] >> 16) {
                    g.drawImage(spriteImages[49], 8 + tile, h, 20);
                }
                g.drawImage(spriteImages[48], 8 + x, h, 33);
                int i = h + ((i1 * 2) / 3);
                g.setColor(0x000000);
                g.drawString(ImageBank.getString(143), 8 + w, (i + 3), 24);
                return;
            }
            case 14:
            case 15:
                if (game.wipeTick <= 30) {
                    game.wipeBars(g, false);
                    return;
                }
                return;
            case 19:
                drawResult(g, 3);
                return;
            case 20:
                drawResult(g, 2);
                return;
            case 21:
                drawResult(g, 1);
                return;
            default:
                // Any other screen resets both wipe counters, so the next wipe starts from zero.
                game.wipeTickEnd = 0;
                game.wipeTick = 0;
                return;
         }// End switch currentScreen
    }// End paint Units

    /**
     * The world's target score, also the floor for the bar scale on screen 17: 7000 for theme 0
     * and 9000 for every other value.
     */
    static final int targetScore(int theme) {
        switch (theme) {
            case 0:
                return 7000;
            case 1:
                return 9000;
            default:
                return 9000;
        }
    }

    /** Draws the striped "pop-up box" banner used by the between-level / result screens. */
    private final void drawBanner(Graphics g) {
        // The box is sprite 26's frame height plus 30 pixels above and below, centred vertically.
        // Sprite 23 is tiled above its top and, rotated (frame 1), below its bottom.
        int bannerHeight = (frameSizes[52] & 0xffff);
        int top = (GameMIDlet.screenHeight >> 1) - ((bannerHeight >> 1) + 30);
        int bannerTotal = bannerHeight + 30 + 30;
        for (int i = 0; i < GameMIDlet.screenWidth; i += frameSizes[46] >> 16) {
            drawSprite(g, 23, i, top - (frameSizes[46] & 0xffff), 0, 20);
            drawSprite(g, 23, i, top + bannerTotal, 1, 20);
        }
        g.setColor(0xffffee);
        g.fillRect(0, top, GameMIDlet.screenWidth, bannerTotal);
    }

    /**
     * Draws the popup window inset 20 pixels on every side. Levels 5–9 (currentLevel/5 == 1) get a
     * dark fill and all others a light one.
     */
    private final void drawFrame(Graphics g) {
        int WindowWidth = GameMIDlet.screenWidth - 40;
        int WindowHeight = GameMIDlet.screenHeight - 40;
        if ((DCLoop.currentLevel / 5) == 1) {
           g.setColor(0x333366);
        } else {
           g.setColor(0xffffee);
        }
        g.fillRect(20, 20, WindowWidth + 1, WindowHeight + 1);
        int YSize1 = frameSizes[46] & 0xffff;
        int XSize2 = frameSizes[48] >> 16;
        // Sprite 23 frames 0 and 1 edge the top and bottom; sprite 24 frames 0 and 1 edge the left
        // and right, stepped by its frame height from frameSizes[48].
        for (int TileWidth = 0; TileWidth < WindowWidth; TileWidth += frameSizes[46] >> 16) {
            drawSprite(g, 23, 20 + TileWidth, 20 - YSize1, 0, 20);
            drawSprite(g, 23, 20 + TileWidth, 20 + WindowHeight + 1, 1, 20);
        }
        for (int TileHeight = 0; TileHeight < WindowHeight; TileHeight += frameSizes[48] & 0xffff) {
            drawSprite(g, 24, 20 - XSize2, 20 + TileHeight, 0, 20);
            drawSprite(g, 24, 20 + WindowWidth + 1, 20 + TileHeight, 1, 20);
        }
        // Sprite 25's four corner frames use anchors TOP|LEFT, TOP|RIGHT, BOTTOM|LEFT and
        // BOTTOM|RIGHT (20, 24, 36, 40), so each one sits outside its window corner.
        drawSprite(g, 25, 20 - XSize2, 20 - YSize1, 0, 20);
        drawSprite(g, 25, 20 + WindowWidth + XSize2, 20 - YSize1, 1, 24);
        drawSprite(g, 25, 20 - XSize2, 20 + WindowHeight + YSize1, 2, 36);
        drawSprite(g, 25, 20 + WindowWidth + XSize2, 20 + WindowHeight + YSize1, 3, 40);
    }// End drawFrame

    /**
     * Draws a 12-pixel band of four 3-pixel strips starting at a twentieth of the screen height,
     * each ending in a light line, with black lines at top and bottom. Then come the score, the
     * meter unless hidden, the target marker while a target is pending, and the aim sprite.
     */
    private final void drawHud(Graphics g) {
        int StripHeight2 = 3; int barTop = GameMIDlet.screenHeight/20;
        for (int stringY = 0; stringY < 4; stringY++) {
            g.setColor(stripeColors[stringY]);
            g.fillRect(0, barTop + stringY * StripHeight2, GameMIDlet.screenWidth, StripHeight2);
            g.setColor(0xddeeff);
            g.drawLine(0, barTop + stringY * StripHeight2 + StripHeight2 - 1, GameMIDlet.screenWidth, barTop + stringY * StripHeight2 + StripHeight2 - 1);
        }
        g.setColor(0x000000);
        g.drawLine(0, barTop, GameMIDlet.screenWidth, barTop);
        g.drawLine(0, barTop + StripHeight2 * 4, GameMIDlet.screenWidth, barTop + StripHeight2 * 4);
        drawScore(g);
        if (!game.hideMeter) {
            drawMeter(g);
        }
        if(targetType!=-1)
        drawTargetMarker(g);
        drawAim(g);
    }// End drawHud


   private final void drawMeter(Graphics g) {
        // The reading is the length of (dirX[0], dirY[0]) shifted down 10 bits. Averaging with the
        // previous value moves it halfway per frame: old 20 and new 30 give 25.
        int XSize6 = MathUtil.sqrt((MathUtil.dirX[0] * MathUtil.dirX[0] + MathUtil.dirY[0] * MathUtil.dirY[0])) >> 10;
        int value = (XSize6 + smoothedValue) >> 1;
        smoothedValue = value;
        // A value of 32 fills half the screen width. On a 240-pixel screen a value of 25 gives
        // 120*25/32 = 93 pixels.
        int barLength = GameMIDlet.screenWidth / 2 * value / 32;
        int startX = 0;
       int BarTop = GameMIDlet.screenHeight / 20 + GameMIDlet.screenHeight/60;
        g.setColor(0xff0000);
        int startY = 0;
        int BarHeight = GameMIDlet.screenHeight/30;
        // The top and bottom rows are 1 pixel shorter at each end to round the corners; the pink
        // row on the second line adds a highlight.
        g.fillRect(startX + 1+ GameMIDlet.screenWidth/50, BarTop + startY, barLength - 2, 1);
        g.fillRect(startX + GameMIDlet.screenWidth/50, BarTop + startY + 1, barLength, BarHeight - 1);
        g.fillRect(startX + 1+ GameMIDlet.screenWidth/50, BarTop + startY + BarHeight, barLength - 2, 1);
        g.setColor(0xffbbbb);
        startY++;
        g.fillRect(startX + 3+ GameMIDlet.screenWidth/50, BarTop + startY, barLength - 4, 1);
    }// End drawMeter

    private final void drawAim(Graphics g) {
        // Draws frame 3 of sprite 2 centred at three quarters of the screen height, where the
        // target marker converges.
        if (targetType != -1 && game.showTarget) {
            drawSprite(g, 2, GameMIDlet.screenWidth / 2, GameMIDlet.screenHeight*3/4, 3, 3);
        }
    }    

    private final void drawTargetMarker(Graphics g) {
        if (!game.showTarget) {
            return;
        }
        int iconWidth = frameSizes[4] >> 16;
        // At discovery targetX - cameraX equals targetDist, so the marker starts half a screen
        // right of centre and slides to the centre as the camera closes in. Example: width 240,
        // targetDist 300, 150 left gives 120*150/300 = 60, minus half the icon width.
        int startX = GameMIDlet.screenWidth /2 * ((targetX - DCLoop.cameraX)) / ((targetDist )) - (iconWidth >> 1);
        if (startX < 0) {
            startX = 0;
        }
        drawSprite(g, 2, GameMIDlet.screenWidth / 2 + startX ,GameMIDlet.screenHeight*3/4, targetType - 1, 3);

    }// End drawTargetMarker

    // Draws the platform at one end of the track; x, y is where the track meets it.
    private final void drawBeam(Graphics g, int x, int y, boolean rightEnd) {
        // The left end fills from 0 to x and the right end from x to twice the screen width, with
        // cross-hatching every 20 pixels. baseX places the station two thirds of a screen left of
        // x, or half a screen right of it.
        int baseX;
        if (!rightEnd) {
            g.setColor(0x555555);
            g.fillRect(0, y, x, 20);
            g.setColor(0xcc5522);
            for (int hatchX = x; hatchX > 0; hatchX -= 20) {
                g.drawLine(hatchX, y, hatchX - 20, y + 20);
                g.drawLine(hatchX, y + 20, hatchX - 20, y);
            }
            baseX = x - GameMIDlet.screenWidth * 2 / 3;
        } else {
            g.setColor(0x555555);
            g.fillRect(x, y, GameMIDlet.screenWidth << 1, 20);
            g.setColor(0xcc5522);
            for (int hatchX = x; hatchX < GameMIDlet.screenWidth << 1; hatchX += 20) {
                g.drawLine(hatchX, y, hatchX - 20, y + 20);
                g.drawLine(hatchX, y + 20, hatchX - 20, y);
            }
            baseX = x + (GameMIDlet.screenWidth >> 1);
        }
        int roofStep = frameSizes[56] >> 16;
        int postHeight = GameMIDlet.screenHeight / 6;
        // Posts are spaced by sprite 31's frame width plus 6 pixels.
        int postStep = frameSizes[62] >> 16;
        postStep += 6;
        g.setColor(0x777788);
        // Example: width 240 and a step of 26 give 160/26 + 1 = 7, and one is taken off because it
        // is over 5. Only one is ever removed.
        int postCount = GameMIDlet.screenWidth / 3 * 2 / postStep + 1;
        if (postCount > 5) {
            postCount--;
        }
        // Posts
        for (int post = 0; post < postCount; post++) {
            int postX = baseX + post * postStep + postHeight / 4;
            g.drawImage(spriteImages[31], postX, y - postHeight, 17);
            if (post != 0) {
                // Image 32 links each post to the previous one, so the first post has none.
                g.drawImage(spriteImages[32], postX - 2, y + 9 - postHeight, 24);
            }
            g.setColor(0xaacccc);
            g.fillRect(postX - 2, y - postHeight / 2, 4, postHeight / 2 + 20);
            g.setColor(0x99bbbb);
            g.fillRect(postX + 2, y - postHeight / 2, 1, postHeight / 2 + 20);
        }
        // Edge stripes of the platform
        if (!rightEnd) {
            g.setColor(0xcc5522);
            g.fillRect(x - GameMIDlet.screenWidth, y, GameMIDlet.screenWidth, 1);
            g.fillRect(x - GameMIDlet.screenWidth, y + 20, GameMIDlet.screenWidth, 4);
            g.fillRect(x - GameMIDlet.screenWidth, y - 1, GameMIDlet.screenWidth, 1);
        } else {
            g.setColor(0xcc5522);
            g.fillRect(x, y, GameMIDlet.screenWidth << 4, 1);
            g.fillRect(x, y + 20, GameMIDlet.screenWidth << 4, 4);
            g.fillRect(x, y - 1, GameMIDlet.screenWidth << 4, 1);
        }
        // Pillar below the third post
        for (int post = 0; post < postCount; post++) {
            int postX = baseX + post * postStep + postHeight / 4;
            // Only the third post gets a pillar down to the screen bottom, so fewer than three
            // posts means no pillar. Image 30 repeats at sprite 30's frame height.
            if (post == 2) {
                g.setColor(0xcc5522);
                int spacing = frameSizes[60] & 0xffff;
                for (int py = 0; py < GameMIDlet.screenHeight; py += spacing) {
                    g.drawImage(spriteImages[30], postX, y + 20 + py, 17);
                }
                int base = 0;
                // Levels 15 and up leave base at 0 and so draw spriteImages[0].
                switch (DCLoop.currentLevel / 5) {
                    case 0:
                        base = 45;
                        break;
                    case 1:
                        base = 44;
                        break;
                    case 2:
                        base = 46;
                        break;
                    default:
                        break;
                }
                g.drawImage(spriteImages[base], postX, y + 20, 3);
            }
        }
        // Roof
        for (int roofX = -roofStep; roofX < GameMIDlet.screenWidth / 3 * 2; roofX += roofStep) {
            g.drawImage(spriteImages[28], baseX + roofX, y - postHeight, 36);
        }
        int headHeight = frameSizes[56] & 0xffff;
        int headX = baseX + GameMIDlet.screenWidth / 3 * 2 / 2;
        int headY = y - postHeight - headHeight;
        int headSprite = 0;
        switch (DCLoop.currentLevel / 5) {
            case 0:
                headSprite = 42;
                break;
            case 1:
                headSprite = 40;
                break;
            case 2:
                headSprite = 43;
                break;
            default:
                break;
        }
        g.drawImage(spriteImages[headSprite], headX, headY, 33);
        g.drawImage(spriteImages[33], headX, headY, 33);
        g.setColor(0x444455);
        // Three stacked rectangles of 1, 2 and the remaining rows, each a little wider, give a
        // rounded top edge to the shaded block.
        g.fillRect(baseX + 3 + postHeight / 2, y - postHeight / 3, GameMIDlet.screenWidth / 3 * 2 - 6 - postHeight, 1);
        g.fillRect(baseX + 1 + postHeight / 2, y + 1 - postHeight / 3, GameMIDlet.screenWidth / 3 * 2 - 2 - postHeight, 2);
        g.fillRect(baseX + postHeight / 2, y + 3 - postHeight / 3, GameMIDlet.screenWidth / 3 * 2 - postHeight, postHeight / 3 - 3);
    }// End drawBeam

    private final void drawScore(Graphics g) {
        // The shown score climbs toward levelScore by a sixth of the gap each frame, at least 1:
        // 100 against 40 steps to 50. It never decreases here.
        if (game.levelScore > game.streak) {
            game.streak += MathUtil.max(1, ((game.levelScore - game.streak) / 6));
        }
        int toDraw = game.streak;
        // A zero score would skip the digit loop, so a single 0 is drawn instead.
        int keepDraw = (toDraw == 0) ? 1 : 0;
        int screen_y = (GameMIDlet.screenHeight/20) + 11;
        // Sprite 9's frame width is the digit advance. The y position is pushed down to at least
        // the digit height so that bottom-anchored digits are not clipped.
        int height = frameSizes[18] >> 16;
        if ((frameSizes[18] & 0xffff) > screen_y) {
            screen_y = (frameSizes[18] & 0xffff);
        }
        int screen_x = scoreX;
        if (keepDraw != 0) {
            drawSprite(g, 9, screen_x, screen_y, 0, 33);
        }
        while (toDraw > 0) {
            // Digits go right to left from scoreX: 305 draws 5, then 0, then 3. Sprite 22 is then
            // placed just right of scoreX.
            drawSprite(g, 9, screen_x, screen_y, toDraw % 10, 33);
            screen_x -= height;
            toDraw /= 10;
        }
        drawSprite(g, 22, scoreX + 8, screen_y, 0, 36);
    }// End drawScore

    static final void drawBackdrop(Graphics g) {
        int[] colors = bandColors;
        int[] heights = bandHeights;

        if (theme == 1) {
            colors = altBandColors;
            heights = altBandHeights;
        }

        int ypos = 0;
        int i = 0;
        while(ypos< GameMIDlet.screenHeight){
            g.setColor(colors[i]);
            g.fillRect(0, ypos, GameMIDlet.screenWidth, heights[i]);
            // The 1-pixel line of this band's colour 3 pixels above its start, and the previous
            // colour 2 pixels below it, blend each seam.
            g.fillRect(0, ypos - 3, GameMIDlet.screenWidth, 1);
            if (i > 0) {
                g.setColor(colors[i - 1]);
                g.fillRect(0, ypos + 2, GameMIDlet.screenWidth, 1);
            }
            ypos += heights[i]; i++;
        }
        if (theme == 1) {
            // Theme 1 adds image 41 centred at a third of the screen width and height.
            g.drawImage(spriteImages[41], GameMIDlet.screenWidth/3,GameMIDlet.screenHeight/3, 3);
        }
    }

    private final void drawBackdropLayer(Graphics g) {
        drawBackdrop(g);
    }

    /**
     * Creates the buffer on first use and repaints it when the theme has changed, so a frame costs
     * one image copy.
     */
    final void drawCachedBackground(Graphics g) {
        if (backBuffer == null) {
            backBuffer = Image.createImage(GameMIDlet.screenWidth, GameMIDlet.screenHeight);
            drawBackdropLayer(backBuffer.getGraphics());
        } else if (lastTheme != theme) {
            drawBackdropLayer(backBuffer.getGraphics());
            lastTheme = theme;
        }
        g.drawImage(backBuffer, 0, 0, 20);
    }

    final void drawGround(Graphics g, int scrollX) {
        // The ground scrolls at a quarter of the camera speed plus half a screen. Its image must
        // be loaded, or getWidth throws a NullPointerException.
        int offset = (scrollX >> 2) + (GameMIDlet.screenWidth >> 1);
        int groundImg = (theme == 0) ? 17 : (theme == 1) ? 11 : 3;
        int groundW = spriteImages[groundImg].getWidth();
        // Example: offset 130 and a 64-pixel image give -2. Tiles are
        // bottom-anchored at the screen bottom until they pass the right edge.
        int startX = -(offset % groundW);
        int x = startX;
        int y = GameMIDlet.screenHeight;
        while (x < GameMIDlet.screenWidth) {
            g.drawImage(spriteImages[groundImg], x, y, 36);
            x += groundW;
        }
    }// End drawGround

    /**
     * Converts 20.12 fixed point to int, rounding toward zero. The -1 added for negatives makes -1
     * give 0 rather than -1, and -4096 give (-4095)>>12 = -1.
     */
    static final int fixedToInt(int value) {
        return (value - (value >> 31)) >> 12;
    }

    /**
     * Converts int to 20.12 fixed point. Negative results get 1 subtracted so fixedToInt
     * round-trips: -1 becomes -4097, which converts back to -1.
     */
    static final int intToFixed(int value) {
        return (value << 12) + (value << 12 >> 31);
    }

    private final void drawScene(Graphics g) {
        // An exception in one part skips the rest of the scene for this frame but not the HUD or
        // the overlays.
        try{
        drawTrack(g);
        
        drawEnds(g);

        drawPoles(g);
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }// End drawScene

/**
 * Draws each visible segment as two rails (screenX/screenY and boundX/boundY) braced by two
 * diagonals. The same loop looks for the next target point.
 */
private final void drawTrack(Graphics g) {
        int[] xs = PathData.screenX;
        int[] ys = PathData.screenY;
        int[] lxs = PathData.boundX;
        int[] lys = PathData.boundY;
        int camX = DCLoop.cameraX;
        int camY = DCLoop.cameraY;
        int clipRight = GameMIDlet.screenWidth + 10;
        int clipBottom = GameMIDlet.screenHeight + 30;
        int n = PathData.pointCount - 1; 
        int colors = currentPalette.length;
        for (int i = 0; i < n; i++) {
            int x1 = xs[i] - camX;
            int x2;
            int ypos;
            // The segment must start between -100 and width+10 pixels and end at 0 or more, with
            // its start y from -30 to height+30.
            if (x1 > -100 && x1 < clipRight && (x2 = xs[i + 1] - camX) >= 0
                    && (ypos = ys[i] - camY) > -30 && ypos < clipBottom) {
                // Limit overdraw
                if (PathData.isSpecial(i + 1)) {
                    lastHitIndex = i + 1;
                } else {
                    // Only the segment right after a special point is skipped. With special point
                    // 5, segment 4–5 is drawn and segment 5–6 fails 5 < 6 < 7. The start value of
                    // -8 skips nothing.
                    if (lastHitIndex < i + 1 && lastHitIndex + 2 > i + 1) continue;
                }

                int y2 = ys[i + 1] - camY;
                // Bound boxes
                int lx1 = lxs[i] - camX, ly1 = lys[i] - camY;
                int lx2 = lxs[i + 1] - camX, ly2 = lys[i + 1] - camY;
                g.setColor(currentPalette[(i>>1) % colors]);
                g.drawLine(x1, ypos, x2, y2);
                g.drawLine(lx1, ly1, lx2, ly2);
                g.drawLine(x1, ypos, lx2, ly2);
                g.drawLine(lx1, ly1, x2, y2);
            }

            // Target type is bits 16-23 of the flags
            int cIndex;
            // This runs for every segment, visible or not. Only the first flagged point past the
            // right edge is taken while no target is pending.
            if (targetX == -1 && (cIndex = (PathData.flags[i] >> 16) & 0xFF) != 0 && x1 > GameMIDlet.screenWidth) {
                targetX = x1 + camX;
                targetDist = x1;
                targetType = cIndex;
            }

            }// End for
    }

    private void drawEnds(Graphics g) {
        int[] xs = PathData.screenX;
        int[] ys = PathData.screenY;
        int camX = DCLoop.cameraX;
        int camY = DCLoop.cameraY;
        int lastIdx = PathData.pointCount - 1;
        // When the target's world x is less than half a screen ahead, five particles burst from it
        // at three quarters of the screen height. The coordinates are fixed point with random
        // angles from random(360) and speeds (random(5)+8)<<12.
        if(targetType != -1 && targetX - camX < GameMIDlet.screenWidth>>1){
                int centerX = intToFixed(targetX);
                int centerY = intToFixed((GameMIDlet.screenHeight*3/4 + camY));

            MathUtil.sinCos(MathUtil.random(360), (MathUtil.random(5) +8) << 12, sinCosOut);
            ParticleSystem.spawnAngled(centerX, centerY, sinCosOut[0], sinCosOut[1]);
            MathUtil.sinCos(MathUtil.random(360), (MathUtil.random(5) +8) << 12, sinCosOut);
            ParticleSystem.spawnAngled(centerX, centerY, sinCosOut[0], sinCosOut[1]);
            MathUtil.sinCos(MathUtil.random(360), (MathUtil.random(5) +8) << 12, sinCosOut);
            ParticleSystem.spawnAngled(centerX, centerY, sinCosOut[0], sinCosOut[1]);
            MathUtil.sinCos(MathUtil.random(360), (MathUtil.random(5) +8) << 12, sinCosOut);
            ParticleSystem.spawnAngled(centerX, centerY, sinCosOut[0], sinCosOut[1]);
            MathUtil.sinCos(MathUtil.random(360), (MathUtil.random(5) +8) << 12, sinCosOut);
            ParticleSystem.spawnAngled(centerX, centerY, sinCosOut[0], sinCosOut[1]);

                // Clearing the target lets drawTrack pick the next one.
                targetX = -1;targetType = -1;targetDist=0;
        }
        // The start platform is drawn only while the camera is within half a screen of the origin,
        // and the end one once the last point is on screen.
        if (camX < GameMIDlet.screenWidth >> 1) {
            drawBeam(g, xs[0] - camX, ys[0] - camY, false);
        }
        int rx = xs[lastIdx] - camX;
        if (rx <= GameMIDlet.screenWidth) {
            drawBeam(g, rx, ys[lastIdx] - camY, true);
        }
    }

    /**
     * A pole is drawn under point i when its angle lies in (270, 360] and the next point's angle
     * in [0, 90), so the angle wraps from the fourth quadrant into the first.
     */
    private final void drawPoles(Graphics g) {
        int[] xs = PathData.screenX;
        int[] ys = PathData.screenY;
        int n = PathData.pointCount - 1;
        int camX = DCLoop.cameraX;
        int camY = DCLoop.cameraY;
        for (int i = 0; i < n; i++) {
            int a0 = PathData.angles[i];
            if (a0 <= 360 && a0 > 270) {
                int a1 = PathData.angles[i + 1];
                if (a1 >= 0 && a1 < 90) {
                    int x = xs[i] - camX;
                    int ypos = ys[i] - camY;
                    int spacing = frameSizes[60] & 0xffff;
                    // Image 30 repeats from just under the point to the screen bottom, spaced by
                    // sprite 30's frame height; its base image is picked by level group as in
                    // drawBeam.
                    for (int py = 0; py < GameMIDlet.screenHeight - ypos; py += spacing) {
                        g.drawImage(spriteImages[30], x, ypos + py + 20 - 1, 17);
                    }
                    int base = 0;
                    switch (DCLoop.currentLevel / 5) {
                        case 0:  base = 45; break;
                        case 1:  base = 44; break;
                        case 2:  base = 46; break;
                    }
                    g.drawImage(spriteImages[base], x, ypos + 20, 3);
                }
            }
        }
    }

    private final void drawPath(Graphics g) {
        int beamMask = MathUtil.beamMask;

        int camX = DCLoop.cameraX;
        int camY = DCLoop.cameraY;
        for (int i = 0; i < MathUtil.pointCount - 1; i++) {
            int x;
            int frame;
            int y;
            int pathX = MathUtil.xPos[i];
            x = fixedToInt(pathX) - camX;
            int pathY = MathUtil.yPos[i];
            y = fixedToInt(pathY) - camY;
            int heading;
            // Heading/11 masked to 0–31 picks one of sprite 0's 32 rotation frames: heading 90
            // gives frame 8.
            int angle = (heading = MathUtil.headings[i]) - 90;
            frame = ((heading / 11) & 31);
            if (!game.hideMeter || game.showLabels) {

                int offX = MathUtil.sin(angle + 90, 14);
                int offY = MathUtil.sin(angle, 14);
                int halfY = offY / 2;
                int halfX = -offX / 2;
                // Each drawn point uses two bits of beamMask, one for each side sprite, and shifts
                // them out. Points drawn while this block is skipped do not use up bits.
                if ((beamMask & 1) == 1) {
                    drawSprite(g, 1, x + offX + halfY, y + offY + halfX, frame, 3);
                }
                int shifted;
                if (((shifted = (beamMask >> 1)) & 1) == 1) {
                    drawSprite(g, 1, x + offX - halfY, y + offY - halfX, frame, 3);
                }
                beamMask = (shifted >> 1);
            }
            // The main sprite is set 7 units out along the heading angle, against 14 for the side
            // sprites.
            drawSprite(g, 0, x + MathUtil.sin(angle + 90, 7), y + MathUtil.sin(angle, 7), frame, 3);
        }
    }// End drawPath

    private final void drawWorld(Graphics g) {
        // The clip is reset first so one left by an earlier draw cannot cut the world off.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        int camX = DCLoop.cameraX;
        int camY = DCLoop.cameraY;
        drawCachedBackground(g);
        // Particle layers 2, 1 and 0 go behind the ground, behind the scene and above the path
        // respectively.
        ParticleSystem.drawAll(g,camX,camY,2);
        drawGround(g, DCLoop.cameraX);
        ParticleSystem.drawAll(g,camX,camY,1);
        drawScene(g);
        drawPath(g);
        ParticleSystem.drawAll(g,camX,camY,0);
        if (game.showHeader) {
            drawHud(g);
        }
    }

    // drawSprite: (x,y) is placed according to 'anchor'; the transform comes from the frame entry
    // via directionOf. drawRegion handles the cropping + transform, so each frame is a clean rect.
    static final void drawSprite(Graphics g, int spriteId, int screen_x, int y, int frame, int anchor) {
        // Rows of frameTable that are empty use frame directly as the cell index with no
        // transform. Example: 4 columns and index 6 give cell (2, 1), so srcX is 2*frameW and srcY
        // is frameH.
        Image image = spriteImages[spriteId];
        int frameW = frameSizes[spriteId << 1] >> 16;
        int frameH = frameSizes[spriteId << 1] & 0xffff;
        int entry;
        int imageIndex;
        int transform;
        int cols;

        if (frameTable[spriteId] == null || frameTable[spriteId].length == 0) {
            entry = frame << 16;
        } else {
            entry = frameTable[spriteId][frame];
        }
        imageIndex = (entry >> 16);
        transform = directionOf(entry);

        cols = frameSizes[(spriteId << 1) + 1] >> 16;
        int srcX = frameW * (imageIndex % cols);
        int srcY = frameH * (imageIndex / cols);

        // drawRegion's exceptions, such as a null image or a region outside it, are swallowed, so
        // a missing sprite draws nothing instead of aborting paint.
        try {
            // The last argument takes a graphics position flag (Graphics.TOP/LEFT/...).
            g.drawRegion(image, srcX, srcY,
                    frameW, frameH, transform,
                    screen_x, y, anchor);
        } catch (Exception ex) {
        }
    }

    // The low word of a frame entry packs the transform bits used by drawSprite().
    static final int directionOf(int entry) {
        // Bit 8 adds a mirror to the rotation, and rotation bits are tested in the order 1, 2, 4.
        // An entry (3<<16)|9 gives cell 3 with TRANS_MIRROR_ROT270.
        int flags = entry & 0xffff;
        if ((flags & 1) != 0 && (flags & 8) != 0) return Sprite.TRANS_MIRROR_ROT270;
        if ((flags & 2) != 0 && (flags & 8) != 0) return Sprite.TRANS_MIRROR_ROT180;
        if ((flags & 4) != 0 && (flags & 8) != 0) return Sprite.TRANS_MIRROR_ROT90;
        if ((flags & 1) != 0) return Sprite.TRANS_ROT270;
        if ((flags & 2) != 0) return Sprite.TRANS_ROT180;
        if ((flags & 4) != 0) return Sprite.TRANS_ROT90;
        if ((flags & 8) != 0) return Sprite.TRANS_MIRROR;
        return Sprite.TRANS_NONE;
    }

    // Each entry: (frame index << 16) | transform flags (decoded by directionOf).
    private static final void initFrameTable() {
        // One row per sprite, 52 rows to match spriteImages. In row 0, frames 0–7 are cells 0–7
        // untransformed and the next groups of eight reuse them with flags 4, 2 and 1. Rows 23 and
        // 24 make frame 1 a 180° turn of cell 0.
        frameTable = new int[][]{
            {0, 65536, 131072, 196608, 262144, 327680, 393216, 458752, 4, 65540, 131076,
                196612, 262148, 327684, 393220, 458756, 2, 65538, 131074, 196610, 262146,
                327682, 393218, 458754, 1, 65537, 131073, 196609, 262145, 327681, 393217, 458753},
            new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0],
            {0, 2}, {0, 2},
            new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], new int[0], new int[0],
            new int[0], new int[0], new int[0], new int[0], new int[0], new int[0]};
    }

    // Sizes: top half = frame w/h; bottom half = cell cols/rows.
    private static final void initSpriteSizes() {
        // Two entries per sprite id, so frameSizes[id<<1] is the size and the next entry is
        // columns and rows. loadLevel and loadGroup may rewrite ground widths while running.
        frameSizes = new int[]{
            1769499, 524292, 1441814, 524292, 2162721, 262145, 39321777, 65537, 3473436, 65537, 5308453,
            65537, 4194360, 65537, 2949153, 65537, 3276841, 65537, 786449, 720897, 786448, 262145, 32768045,
            65537, 5963796, 65537, 4325397, 65537, 18481208, 65537, 8912952, 65537, 7471139, 65537, 39321706,
            65537, 2752557, 65537, 3735609, 65537, 1310764, 65537, 1507352, 65537, 917518, 196609, 262151,
            65537, 262148, 65537, 524299, 131074, 3145776, 65537, 262165, 65537, 393228, 65537, 1310740, 65537,
            720938, 65537, 1769499, 65537, 1835023, 65537, 5963833, 65537, 720905, 65537, 1179666, 196609,
            851996, 262145, 2752527, 196609, 983055, 196609, 1507351, 196609, 65537, 65537, 65537, 65537, 65537,
            65537, 65537, 65537, 65537, 65537, 65537, 65537, 65537, 65537, 786453, 131073, 65537, 65537, 655365,
            65537, 65537, 65537, 786448, 262146};
    }

    // Image resource id per sprite index.
    static final int[] spriteIds = new int[]{
        7, 8, 9, 10, 11, 12, 13, 14, 15, 26, 27, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
        28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58};
    // These tables pick which entries of spriteIds/spriteImages are loaded per screen group.
    static final int[] spriteIndexes = new int[]{0, 1, 2, 9, 10, 21, 22, 23, 24, 25, 26, 28, 30, 31, 32, 33, 35, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50};
    /**
     * Indexed by level set and matching drawGround's choice for themes 0, 1 and 2.
     */
    static final int[] groundSprites = new int[]{17, 11, 3};
    /**
     * Loaded on every loadLevel; unloadGroup never clears them.
     */
    static final int[] hudSprites = new int[]{27, 34, 41};

    static final int[] variantA = new int[]{0, 4, 5, 18, 19, 20, 10, 22, 22, 0, 29, 21, 37, 38};
    static final int[] variantB = new int[]{0, 12, 13, 14, 15, 16, 10, 22, 22, 0, 29, 21, 51, 39};
    static final int[] variantC = new int[]{0, 4, 5, 6, 7, 8, 10, 22, 22, 0, 29, 21, 36, 39};
    // Loaded sprite images, indexed by sprite id.
    final static Image[] spriteImages = new Image[52];

    /**
     * Values above 2 are capped, while 0 and any other value fall through to the night popup
     * palette and palette0. A theme change makes drawCachedBackground repaint the backdrop on the
     * next frame.
     */
    static final void setTheme(int theme) {
        if (theme > 2) {
            theme = 2;
        }
        Units.theme = theme;
        if (theme == 1) {
            PopupPanel.init(paletteDay);
            currentPalette = palette1;
        } else if (theme == 2) {
            PopupPanel.init(paletteNight);
            currentPalette = palette2;
        } else {
            PopupPanel.init(paletteNight);
            currentPalette = palette0;
        }
    }
}
