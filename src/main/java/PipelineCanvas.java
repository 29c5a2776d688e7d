/*
 * Runs a pipe-connecting puzzle on a fixed 176×208 full-screen canvas, using `screen` as a state
 * machine: 0 splash, 1 menu, 2 help, 3 records, 6 stage entry, 7 credits, 10 game, 11–13
 * confirmation pages. `keyPressed` and `paint` both switch on `screen`, and `setScreen` is the one
 * place that changes it and starts the worker thread. `run` loads resources once, then for each
 * screen advances a tick counter (`phase`, `idleTicks`) or board animation, repaints and sleeps
 * out the frame. The board logic lives in `PipeGame`; this class draws it as a flat list of
 * `TileSprite` tiles. Scores, options and an unfinished game are kept as one serialized blob in
 * the "Settings" record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shares `phase` and `refreshCount` between the worker thread, key handling and painting: `phase`
 * is a per-screen tick or page counter, and `refreshCount` is how many coming paints must redraw
 * the full background.
 */
public class PipelineCanvas extends FullCanvas implements Runnable {
    private Graphics graphics; private int refreshCount;
    /**
     * Index-addressed UI strings: 10..14 are the difficulty names I..V, picked as `labels[10 +
     * difficulty]`, and 45 is the help text drawn page by page by `drawWrappedText`.
     */
    public static String labels[] = {
/* 00*/ "Далее", "Новый этап", "Помощь", "Рекорды", "Сложность", "Звук", "Выбор этапа", "Инфо",
/* 08*/ "вкл", "выкл", "I", "II", "III", "IV", "V", "Ок",
/* 16*/ "Назад", "Выход", "Ещё", "Новый этап", "Меню", "Очки", "Стереть", "Назад",
/* 24*/ "Играть", "Готово!", "РЕКОРД!", "КОНЕЦ ИГРЫ!",
/* 28*/ "разработчик", "версия", "", "-----------", "wap.portal.example", "", "wap.portal.example", "введи номер этапа",
/* 36*/ "Пауза", "Заново", "Этап", "Заново этап!", "ВЫХОД ИЗ ИГРЫ", "Сброс рекордов!", "УВЕРЕНЫ?", "Да", "Нет",
/* 45*/ "перевёл RedTango для wap.portal.example\n\nЦель игры соединить одинаковые цифры линиями, при этом линии не могут пересекаться.\nИгра содержит 1000 уникальных этапов.\nКаждый этап имеет только ОДНО правильное решение!\n\n\nСложность игры:\nВ игре пять уровней сложности.\nОтличаются количеством цифр, которые нужно соединить.\n\nРекорды:\nКоличеств очков за этап зависит от быстроты решения и уровня сложности.\n\nВыбор этапа:\nВ этом пункте можно выбрать любой из 1000 этапов.\nВведите номер и нажмите клавишу \"Играть\".\nРекорд в этом режиме не засчитывается!\nКонтроль:\n\nИспользуйте навикей или клавиши 2-4-6-8 для lдвижения курсора.\nКлавиша 5 для выбора цифры.",
        };

    private Font smallPlainFont, smallBoldFont,
    mediumPlainFont, mediumBoldFont, largeBoldFont;
    /**
     * `headerHeight` starts at the font height plus one and becomes the header image height when
     * that image loads; `lineGap` keeps the font-based value and sets the height of the soft-key
     * bars.
     */
    private static int initialStage, headerHeight, lineGap, phase;
    private static Font mainFont, titleFont;
    /**
     * Counts required images that failed to load; `loadResources` refuses to finish while it is
     * nonzero.
     */
    private static int loadErrors;

    private Thread gameThread; private boolean running, loaded;
    /**
     * `run` increments `idleTicks` on the splash screen and moves `phase` on once it passes
     * `idleLimit`; `paint` sets `idleLimit` for each splash phase.
     */
    private static int idleTicks, idleLimit;

    private Image logoImage, titleImage, secondLogoImage, headerImage, rubiksImage, backImage;
    /**
     * Y of the bottom-anchored background image, 208 minus its height, or 208 when there is none.
     */
    private int backY;

    private static Display display;
    public static int screen;
    private static int difficulty;

    /**
     * `levelIds` and `levelScores` have one slot per difficulty; `pendingLevel` is the argument
     * the next `setScreen(10)` passes to `startLevel`.
     */
    private int levelIds[], levelScores[], pendingLevel;
    public long playTimeMs;
    /**
     * `startTimeMs` is -1 until the first game frame is painted, which lets the clock start only
     * once the board is visible.
     */
    private long startTimeMs, frameStartMs, lastFrameMs, sleepMs;

    private static int score, helpPageCount;

    public static boolean menuMode, newRecord;
    public PipeGame board;

    private boolean levelDone, busy;

    /**
     * Board geometry in pixels, rebuilt by `buildBoard` whenever the size class changes; cells are
     * square.
     */
    private int cellWidth, cellHeight, boardX, boardY, boardWidth, boardHeight, cellCount;

    private Image ballImage, pipeImage;
    /**
     * Cell sprites show the pipe shapes, flow sprites move along solved pipes, and marker sprites
     * mark the two ends of each pair (two per pair, up to 7 pairs).
     */
    private TileSprite cellSprites[], flowSprites[], markerSprites[], cursorSprite;
    /**
     * Size class the sprites were last built for; -1 forces a rebuild.
     */
    private int shownSizeClass;

    /**
     * Up to three digits typed on the stage-entry screen.
     */
    private String inputDigits;

    /**
     * Board background color, one per difficulty.
     */
    private static final int themeColors[] = {0x000099, 0x880000, 0x004400, 0x660022, 0x551155};

    /**
     * Character offsets of wrapped line starts from the last `drawWrappedText` call; 16 slots give
     * at most 15 lines per call.
     */
    private int lineStarts[];
    private int lineCount;

    // layout values shared between paint passes
    public int scrollOffset, layoutY, footerY, textWidth, rowHeight, rowIndex;

    /**
     * Main font height, also used as a flag: while it is still zero, `buildBoard` has not run.
     */
    public static int fontHeight;
    /**
     * Pixel heights minus one of the available `b<size>` ball images, in loading order,
     * zero-padded.
     */
    private static int[] glyphSizes;
    /**
     * Current movement bit of each flow sprite, with `PipeGame.BITS_NONE` before it starts.
     */
    public int[] flowDirections;

    // score table: row 0 holds the time steps, rows 1..5 the points per difficulty
    private int scoreTable[][];

    private TileSprite sprites[];
    /**
     * Number of filled entries in `sprites`; `drawCells` paints them in insertion order, so later
     * sprites appear on top.
     */
    private int spriteCount;

    private String menuItems[];
    /**
     * `menuOffset` is 1 when the menu has 7 items, so menu ids 1..7 map to row indices 0..6;
     * `firstVisible` is the first row in the scroll window.
     */
    private int menuOffset, menuCount, visibleRows, selectedIndex, firstVisible;
    private String menuTitle;
    /**
     * `menuTop` centers the item block below the header; `selectedY` is the y of the highlighted
     * row from the last full menu draw and places the icon.
     */
    private int menuHeaderHeight, menuAvailHeight, menuTop, selectedY;
    private Font menuFont;
    private int menuRowHeight, textPad, scrollBarX, menuAreaHeight;
    private Image menuIcons;
    /**
     * `menuColX` is the width of the icon column left of the item text, and equals one icon frame
     * width when the icon strip loads.
     */
    private int menuColX, iconHeight;
    private boolean menuDirty;

    /**
     * Next record id `writeRecord` will write in the settings store.
     */
    private static int recordIndex;

    public static int bgColor = 0xbbbbff;

    /**
     * Text colors chosen by style codes in `drawWrappedText`: the digit, 'a' or 'A' offset of the
     * code character indexes this array.
     */
    public static int colorPalette[] = {
            0, 0xaa0000, 0x00aa00, 0x0000aa, 0xaaaaaa
    };

    public PipelineCanvas(Display display) {
        // Array sizes fix the limits used everywhere below: 5 difficulties, 7 pairs with 14 end
        // markers, and 16 wrap positions.
        levelScores = new int[5];
        levelIds = new int[5];
        flowSprites = new TileSprite[7];
        markerSprites = new TileSprite[14];
        inputDigits = "";
        lineStarts = new int[16];
        flowDirections = new int[7];

        smallPlainFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                      Font.STYLE_PLAIN, Font.SIZE_SMALL);
        smallBoldFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                     Font.STYLE_BOLD, Font.SIZE_SMALL);
        mediumPlainFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                       Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        mediumBoldFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                      Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeBoldFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                     Font.STYLE_BOLD, Font.SIZE_LARGE);

        // Row 0 gives the length in tenths of a second of each scoring step; row 1+n gives, for
        // difficulty n, the starting score at index 0, the points per second lost in steps 1..10,
        // and the minimum score at index 11.
        scoreTable = new int[6][];
        int timeSteps[] = new int[12];
        timeSteps[1] = 600;
        timeSteps[2] = 600;
        timeSteps[3] = 600;
        timeSteps[4] = 600;
        timeSteps[5] = 600;
        // Step 10 stays zero, so `updateRecord` lets the last step absorb all the remaining time.
        timeSteps[6] = 1200;
        timeSteps[7] = 1200;
        timeSteps[8] = 3000;
        timeSteps[9] = 3000;
        scoreTable[0] = timeSteps;
        int pointsI[] = new int[12];
        pointsI[0] = 10000;
        pointsI[1] = 100;
        pointsI[2] = 30;
        pointsI[3] = 10;
        pointsI[4] = 10;
        pointsI[5] = 5;
        pointsI[6] = 2;
        pointsI[7] = 1;
        pointsI[11] = 100;
        scoreTable[1] = pointsI;
        int pointsII[] = new int[12];
        pointsII[0] = 30000;
        pointsII[1] = 450;
        pointsII[2] = 50;
        pointsII[3] = 40;
        pointsII[4] = 20;
        pointsII[5] = 10;
        pointsII[6] = 5;
        pointsII[7] = 1;
        pointsII[8] = 1;
        pointsII[9] = 1;
        pointsII[11] = 500;
        scoreTable[2] = pointsII;
        int pointsIII[] = new int[12];
        pointsIII[0] = 60000;
        pointsIII[1] = 500;
        pointsIII[2] = 200;
        pointsIII[3] = 100;
        pointsIII[4] = 50;
        pointsIII[5] = 20;
        pointsIII[6] = 10;
        pointsIII[7] = 10;
        pointsIII[8] = 5;
        pointsIII[9] = 3;
        pointsIII[10] = 2;
        pointsIII[11] = 1000;
        scoreTable[3] = pointsIII;
        int pointsIV[] = new int[12];
        pointsIV[0] = 100000;
        pointsIV[1] = 600;
        pointsIV[2] = 250;
        pointsIV[3] = 150;
        pointsIV[4] = 120;
        pointsIV[5] = 100;
        pointsIV[6] = 50;
        pointsIV[7] = 30;
        pointsIV[8] = 20;
        pointsIV[9] = 10;
        pointsIV[10] = 5;
        pointsIV[11] = 3000;
        scoreTable[4] = pointsIV;
        int pointsV[] = new int[12];
        pointsV[0] = 175000;
        pointsV[1] = 800;
        pointsV[2] = 450;
        pointsV[3] = 350;
        pointsV[4] = 300;
        pointsV[5] = 200;
        pointsV[6] = 160;
        pointsV[7] = 100;
        pointsV[8] = 50;
        pointsV[9] = 30;
        pointsV[10] = 20;
        pointsV[11] = 5000;
        scoreTable[5] = pointsV;

        PipelineCanvas.display = display;
        screen = 0;
        idleLimit = 5;
        initialStage = 3;

        mainFont = mediumBoldFont;
        // Chained assignment: both get the font height plus one before the header image may
        // replace `headerHeight`.
        lineGap =
        headerHeight = mainFont.getHeight() + 1;

        this.logoImage = loadImage("wlogo");
        this.secondLogoImage = loadImage("wlogo0");
        this.rubiksImage = loadImage("rubiks");
        this.headerImage = loadImage("hdrm");
        // The smaller header image is the fallback when the larger one is absent; each failed
        // `loadImage(name)` still counts as a load error.
        if (headerImage == null)
            this.headerImage = loadImage("hdrs");
        if (headerImage != null)
            headerHeight = headerImage.getHeight();

        this.titleImage = loadImage("title");
        // Clears the count so only failures from `loadResources` onward stop startup.
        loadErrors = 0;

        display.setCurrent(this);
    }

    private void addSprite(TileSprite sprite) {
        // No bounds check; `resetSprites` sizes the array to 111, which must cover every cell plus
        // 22 flow, marker and cursor sprites.
        this.sprites[this.spriteCount++] = sprite;
    }

    private void writeRecord(RecordStore rs, byte[] payload) {
        // Record ids start at 1, so a store with fewer records than `recordIndex` gets a new
        // record and otherwise the existing one is overwritten. Example: an empty store with index
        // 1 gives 0 < 1, so it adds; the next save gives 1 < 1 false, so it sets record 1. Errors
        // are swallowed.
        try {
            if (rs.getNumRecords() < recordIndex)
                rs.addRecord(payload, 0, payload.length);
            else
                rs.setRecord(recordIndex, payload, 0, payload.length);
            recordIndex++;
        } catch (Exception ex) { }
    }

    private void buildMenu(boolean menuOnly) {
        // In menu mode there are 7 items and the offset is 1, so the first item (continue) is left
        // out; the 8-item form keeps it for resuming a game.
        menuMode = menuOnly;
        menuItems = new String[menuOnly ? 7 : 8];
        computeMenuLayout();
        setMenuItem(0, labels[0]);
        setMenuItem(1, labels[1]);
        setMenuItem(2, labels[2]);
        setMenuItem(3, labels[3]);
        // Items 4 and 5 carry live values and are filled by `updateMenuLabels`.
        setMenuItem(6, labels[6]);
        setMenuItem(7, labels[7]);
        updateMenuLabels();
        // Selects the first item shown: id 1 in the 7-item menu and id 0 in the 8-item menu.
        selectItemById(menuOffset);
    }

    private void updateRecord() {
        updateElapsed();
        int elapsed = (int) (playTimeMs / 100L);

        // Plus one skips row 0, the time steps; it is reversed below to index `levelScores`.
        int sizeClass = this.board.sizeClass + 1,
            levScore = scoreTable[sizeClass][0], t;
        for (int step = 1; step < 11 && elapsed > 0; elapsed -= t, ++step) {
            // A zero step or one longer than the time left uses only what is left.
            if ((t = scoreTable[0][step]) == 0 || t > elapsed)
                t = elapsed;
            levScore -= t * scoreTable[sizeClass][step] / 10;
        }
        if (levScore < scoreTable[sizeClass][11])
            levScore = scoreTable[sizeClass][11];
        newRecord = false;
        --sizeClass;
        score = levScore;
        // Only a strictly higher score replaces the best for this difficulty and raises the record
        // banner.
        if (levScore > levelScores[sizeClass]) {
            levelScores[sizeClass] = score;
            newRecord = true;
        }
    }

    public void setFontStyle(Graphics g, int style)
    {
        // Keeps the current face and size and changes only the style.
        Font f = g.getFont();
        g.setFont(Font.getFont(f.getFace(), style, f.getSize()));
    }

    private void drawBackground(Graphics g, String title) {
        // Clears the clip set by earlier drawing, paints the whole screen, and anchors the
        // optional background image to the bottom edge (anchor 17 is TOP|HCENTER).
        g.setClip(0, 0, 177, 209);
        g.setColor(0x0099bbee);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0x00005599);
        g.setFont(mainFont);
        if (backImage != null)
            g.drawImage(backImage, 88, backY, 17);
        g.setFont(mediumBoldFont);
        // After a title, text color switches to black; without one it stays dark blue.
        if (title != null) {
            g.drawString(title, 88, 3, 17);
            g.setColor(0x00000000);
        }
    }

    private void closeStore(RecordStore rs) {
        // Any failure is ignored, including a null store left by a failed open.
        try {
            rs.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private void drawStack(Graphics g, int top, int height, String topText,
                           Image i1, Image i2, String botText) {
        // Stacks up to two texts and two images centered in the band `top`..`top+height`. The gap
        // between present items is the free space shared among them, capped at 5 px. Example:
        // height 204 with text 14, image 50 and text 14 leaves 126 px, giving two gaps of min(63,
        // 5) = 5 and a start 58 px below `top`.
        int h = g.getFont().getHeight(), topH = 0, ih = 0, ih0 = 0,
        botH = 0, itemCount = 0;

        if (topText != null && topText.length() > 0) {
            topH = h;
            ++itemCount;
        }
        if (i1 != null) {
            ih = i1.getHeight();
            ++itemCount;
        }
        if (i2 != null) {
            ih0 = i2.getHeight();
            ++itemCount;
        }
        if (botText != null && botText.length() > 0) {
            botH = h;
            ++itemCount;
        }

        if (itemCount > 0) {
            int lineGap = 0, space = height - (topH + ih + ih0 + botH), y;
            // A single item gets no gap; the division runs only when two or more are present.
            if (--itemCount > 0 && (lineGap = space / itemCount) > 5)
                lineGap = 5;
            y = top + (space - itemCount * lineGap) / 2;
            if (topH != 0) {
                // Anchor 33 is BOTTOM|HCENTER, so passing `y + topH` places the text's bottom at
                // the end of its slot.
                drawWrappedText(g, topText, 0,
                                88, y + topH, 176, 208, 1, 33);
                y += topH + lineGap;
            }
            if (ih != 0) {
                g.drawImage(i1, 88, y, 17);
                y += ih + lineGap;
            }
            if (ih0 != 0) {
                g.drawImage(i2, 88, y, 17);
                y += ih0 + lineGap;
            }
            if (botH != 0) {
                drawWrappedText(g, botText, 0,
                                88, y, 176, 208, 1, 17);
            }
        }
    }

    public void drawTitlePage(Graphics g, String title) {
        // Draws a confirmation page: the title ends a third of a header height above the middle,
        // the question starts as far below it, and Yes and No go on the soft keys.
        drawBackground(g, null);

        if (headerImage != null)
            g.drawImage(headerImage, 88, 2, 17);
        g.setFont(menuFont);

        drawWrappedText(g, title, 0,
                        88, 104, 176, 104 - headerHeight / 3, 1, 33);
        g.setColor(0x00000000);
        drawWrappedText(g, labels[42], 0, 88, 104 + headerHeight / 3, 176, 104, 1, 17);

        drawOption(g, labels[43], 1);
        drawOption(g, labels[44], 0);
    }

    // side: 0 = right soft key, 1 = left soft key, otherwise the bottom line of a centered label
    private void drawOption(Graphics g, String text, int side) {
        // `left` is ignored by `drawRect`.
        drawRect(g, text, side, true);
    }

    private void drawRect(Graphics g, String text, int side, boolean left) {
        // The bar is one pixel wider than the text and `lineGap` high, with its bottom on the
        // screen edge, or at row `side` for the centered case.
        int width = mainFont.stringWidth(text) + 1, bottom = 208, x;
        switch (side) {
        case 0:
            x = 176 - width;
            break;
        case 1:
            x = 0;
            break;
        default:
            x = 88 - width / 2;
            bottom = side;
            break;
        }
        int y = bottom - lineGap;
        g.setColor(0x00005599);
        g.fillRect(x, y, width, lineGap);

        g.setColor(0x00bfcdf5);
        g.setFont(mainFont);
        g.drawString(text, x + 1, y + 1, 20);
    }

    private void drawLevelInfo() {
        // Box height is two rows (difficulty, stage) plus a "done" row in completion mode, plus a
        // score row when scoring applies, plus a row for the record banner.
        titleFont = largeBoldFont;
        int h3 = titleFont.getHeight() + 2, maxHeight = 2 * h3 + 4;
        if (menuMode) {
            maxHeight += h3;
            if (!board.generating) {
                maxHeight += h3;
                if (newRecord)
                    maxHeight += h3;
            }
        }

        // Centers the box in the space above the soft-key bar and clamps it to the top when it is
        // taller.
        int y = (208 - lineGap - maxHeight) / 2;
        if (y < 0)
            y = 0;

        graphics.setColor(0x00ffffff);
        graphics.fillRect(5, y, 164, maxHeight);
        graphics.setColor(0x00000000);
        graphics.drawRect(5, y, 164, maxHeight);

        y += 3;
        graphics.setFont(titleFont);
        if (menuMode) {
            setFontStyle(graphics, Font.STYLE_BOLD);
            graphics.setColor(0x00005599);
            graphics.drawString(labels[25], 88, y, 17);
            y += h3;
        }
        setFontStyle(graphics, Font.STYLE_PLAIN);
        graphics.setColor(0x00000000);
        graphics.drawString(labels[4] + ":", 9, y, 20);
        graphics.drawString(labels[10 + board.sizeClass], 167, y, 24);
        y += h3;
        graphics.drawString(labels[38] + ":", 9, y, 20);
        graphics.drawString(String.valueOf(board.levelNumber + 1), 167, y, 24);
        y += h3;
        if (menuMode && !board.generating) {
            if (newRecord) {
                // `phase & 0x20` is 0 or 32, so the banner shows while bit 5 is clear and blinks
                // every 32 animation ticks.
                if ((phase & 0x20) < 20) {
                    setFontStyle(graphics, Font.STYLE_BOLD);
                    graphics.setColor(0x00005599);
                    graphics.drawString(labels[26], 88, y + h3, 17);
                }
                // The score line turns red for a new record.
                graphics.setColor(0x00e00000);
            }
            setFontStyle(graphics, Font.STYLE_PLAIN);
            graphics.drawString(labels[21] + ":", 9, y, 20);
            graphics.drawString(String.valueOf(score), 167, y, 24);
        }
        drawOption(graphics, menuMode ? labels[16] : labels[24], 1);
    }

    // Draws src word-wrapped from index start; a "\n" followed by a digit, 'a'..'j' or
    // another letter switches to plain, bold or italic and picks a palette color.
    // Returns the index where drawing stopped.
    private int drawWrappedText(Graphics g, String src, int start, int x, int y,
                                int maxWidth, int maxHeight, int leading, int anchor) {
        // Two passes: the first measures words into `lineStarts` until the height is used or the
        // text ends, and the second draws those lines.
        Font font = g.getFont();
        int lineHeight = font.getHeight();
        int end = src.length();
        int space = maxHeight;
        int lineEnd = -1;
        int pos = start;
        int lineStart = start;
        int textW = 0;

        // Measuring starts again on each call, so `lineStarts` and `lineCount` describe only the
        // latest call.
        lineStarts[0] = start;
        lineCount = 0;

        while (pos < end) {
            // The next newline is searched once per line; `lineEnd` is reset to -1 when a line
            // closes.
            if (lineEnd < 0 && (lineEnd = src.indexOf("\n", lineStart)) < 0)
                lineEnd = end;
            // Words end at a space or at the end of the line, whichever comes first.
            int wordEnd = src.indexOf(" ", pos);
            if (wordEnd < 0)
                wordEnd = end;
            if (wordEnd > lineEnd)
                wordEnd = lineEnd;
            // `part` is the whole candidate line from its start to the current word end, so its
            // width decides whether the word still fits.
            String part = src.substring(lineStart, wordEnd);
            if (part.startsWith("\n")) {
                char style = part.charAt(1);
                if (style >= '0' && style <= '9') {
                    font = Font.getFont(font.getFace(), Font.STYLE_PLAIN, font.getSize());
                } else if (style >= 'a' && style <= 'j') {
                    // Bold codes 'b'..'j' do not start once more than a third of the height is
                    // used; the break leaves `pos` there, so the heading opens the next page.
                    if (style >= 'b' && space < maxHeight - maxHeight / 3)
                        break;
                    font = Font.getFont(font.getFace(), Font.STYLE_BOLD, font.getSize());
                } else {
                    font = Font.getFont(font.getFace(), Font.STYLE_ITALIC, font.getSize());
                }
                part = part.substring(2);
            }
            int curW = font.stringWidth(part) - 1;
            // A word is accepted if it fits, or if it is the first on the line (`pos ==
            // lineStart`), so an over-wide word still makes progress.
            if (curW <= maxWidth || pos == lineStart) {
                // More words on the same line keep accumulating; reaching the line end or text end
                // closes the line with the accepted words.
                if ((pos = wordEnd + 1) < end && wordEnd < lineEnd)
                    continue;
                lineEnd = -1;
            }

            if (textW < curW)
                textW = curW;
            if (textW > maxWidth)
                textW = maxWidth;

            // When the word does not fit, `pos` still points at it, so it starts the next line.
            lineStart = pos;
            lineStarts[++lineCount] = pos;
            space -= lineHeight;
            // Stops when another line plus leading would not fit; the caller resumes from the
            // returned `pos`.
            if (space < lineHeight + leading || pos >= end)
                break;
            space -= leading;
        }

        int used = maxHeight - space;
        // Anchor bit 2 (VCENTER) raises the block by half its height and bit 0x20 (BOTTOM) raises
        // it by the full height.
        if ((anchor & 2) != 0)
            y -= used / 2;
        else if ((anchor & 0x20) != 0)
            y -= used;

        // Keeps the horizontal bits HCENTER, LEFT and RIGHT and forces TOP, since each line is
        // placed from its own top.
        int drawAnchor = anchor & 0xd | 0x10;
        int step = leading + lineHeight;
        for (int t = 0; t < lineCount; ++t) {
            // The minus one drops the space or newline that separated this line from the next.
            String line = src.substring(lineStarts[t], lineStarts[t + 1] - 1);
            if (line.startsWith("\n")) {
                Font current = g.getFont();
                int style = line.charAt(1);
                if (style >= '0' && style <= '9') {
                    g.setFont(Font.getFont(current.getFace(), Font.STYLE_PLAIN, current.getSize()));
                    style -= '0';
                } else if (style >= 'a' && style <= 'j') {
                    g.setFont(Font.getFont(current.getFace(), Font.STYLE_BOLD, current.getSize()));
                    style -= 'a';
                } else {
                    g.setFont(Font.getFont(current.getFace(), Font.STYLE_ITALIC, current.getSize()));
                    style -= 'A';
                }
                // The style character minus its base ('0', 'a' or 'A') indexes `colorPalette`.
                g.setColor(colorPalette[style]);
                g.drawString(line.substring(2), x, y, drawAnchor);
            } else {
                g.drawString(line, x, y, drawAnchor);
            }
            y += step;
        }
        return pos;
    }

    // Largest available glyph size that fits rows x cols cells with 'need' pixels reserved vertically.
    private int pickGlyphSize(int rows, int cols, int need) {
        // The limit is the tighter of the rows fitting in 207 px minus `need` and the columns
        // fitting in 175 px. Example: 8 rows, 11 columns and need 30 give min(177/8 = 22, 175/11 =
        // 15) = 15.
        int maxSize = (207 - need) / rows,
            altFit = 175 / cols;
        if (maxSize > altFit)
            maxSize = altFit;
        // Scans from the end, so the last positive entry at or below the limit wins; zero means
        // none fits.
        for (int j = glyphSizes.length; --j >= 0;) {
            if (glyphSizes[j] > 0 && glyphSizes[j] <= maxSize)
                return glyphSizes[j];
        }
        return 0;
    }

    private void loadResources() throws Exception {
        // The order matters: the board must exist before `computeLayout` and `loadSettings`, and
        // `layoutMenu` needs the glyph sizes and the restored menu mode.
        loaded = false;

        this.backY = 208;
        // Optional image: loading with `fail = false` does not count as an error.
        if ((backImage = loadImage("mback", false)) != null)
            backY = 208 - this.backImage.getHeight();
        this.board = new PipeGame(levelIds);
        computeLayout();
        this.loadSettings();
        this.shownSizeClass = -1;
        layoutMenu();
        if (loadErrors != 0)
            throw new Exception("Could not load componenst");
        loaded = true;
    }

    public void computeLayout()
    {
        // Vertical room reserved for the font-height header line and the soft-key bar.
        int need = mainFont.getHeight() + lineGap;

        glyphSizes = new int[10];
        for (int i = 0; i < glyphSizes.length; ++i)
            glyphSizes[i] = 0;

        // Probes `b9` to `b29` and records the height minus one of each that exists, up to 10
        // entries, releasing each image right away.
        for (int i = 0, size = 9; size < 30 && i < glyphSizes.length; ++size)
            if ((ballImage = loadImage("b" + size, false)) != null) {
               glyphSizes[i++] = ballImage.getHeight() - 1;
               ballImage = null;
            }
        System.gc();

        // Fits the board both 8×11 and 11×8; each retry reserves only the soft-key bar when
        // nothing fits with the header.
        int wideSize = pickGlyphSize(8, 11, need);
        if (wideSize == 0)
            wideSize = pickGlyphSize(8, 11, lineGap);
        int tallSize = pickGlyphSize(11, 8, need);
        if (tallSize == 0)
            tallSize = pickGlyphSize(11, 8, lineGap);

        // `PipeGame` is told whether the 11-row orientation gives larger cells than the 8-row one.
        PipeGame.setMirrored(tallSize > wideSize);
    }

    private static Image loadImage(String name) {
        return loadImage(name, true);
    }

    private static Image loadImage(String name, boolean fail) {
        // Only `IOException` is caught; a missing image returns null and counts as an error when
        // `fail` is set.
        Image i = null;
        try {
            i = Image.createImage("/" + name + ".png");
        } catch (IOException e) {
            if (fail)
                ++loadErrors;
        }
        return i;
    }

    private void drawCells(Graphics g) {
        int margin = 0;

        g.setColor(bgColor);
        // Fills the board area first so gaps between tiles show the difficulty color.
        g.fillRect(this.boardX, this.boardY, this.boardWidth, this.boardHeight);

        for (int i = 0; i < spriteCount; ++i) {
            TileSprite s = sprites[i];
            if (s.visible) {
                // Clips to one frame and shifts the whole sheet by `pixelX`/`pixelY`, so only the
                // chosen part of the image shows at the sprite position.
                g.setClip(s.offsetX, s.offsetY, s.frameWidth + margin, s.frameHeight + margin);
                g.drawImage(s.image, s.offsetX - s.pixelX, s.offsetY - s.pixelY, 20);
            }
        }
        g.setClip(0, 0, 177, 209);
    }

    public void hideNotify()
    {
        // Forces full redraws after the canvas is shown again.
        refreshCount = 2;
        Game.pauseGame();
    }

    private void startFlows() {
        // Places each pair's flow sprite on that pair's first end point with no direction;
        // `advanceFlows` then takes the direction from the pipe there.
        cursorSprite.setVisible(false);
        for (int ch = 0; ch < board.pairCount; ++ch) {
            int row = board.pairRows[ch*2], col = board.pairCols[ch*2];
            flowDirections[ch] = 0;
            flowSprites[ch].setOffset(boardX + col * cellWidth, boardY + row * cellHeight);
            flowSprites[ch].setVisible(true);
        }
        // Completion uses menu mode, so `run` drives `advanceFlows` every 30 ms from here on.
        menuMode = true;
        refreshCount = 1;
        phase = 0;
    }

    private void buildBoard() {
        // Sprites and images are rebuilt only when the size class changes; otherwise only markers
        // and visibility are reset below.
        if (shownSizeClass != this.board.sizeClass) {
            if (this.board.sizeClass >= 5)
                this.board.sizeClass = 4;
            resetSprites();
            fontHeight = this.mainFont.getHeight();
            this.cellWidth = this.pickGlyphSize(this.board.rows, this.board.cols, fontHeight + lineGap);
            this.cellHeight = this.pickGlyphSize(this.board.rows, this.board.cols, lineGap);
            if (this.cellWidth == 0)
                this.cellWidth = glyphSizes[0];
            // Cells are square, so the height takes the width.
            this.cellHeight = this.cellWidth;
            System.out.println("used size: " + (cellWidth + 1));
            // Image names use the size plus one because `glyphSizes` stores each height minus one.
            ballImage = loadImage("b" + (cellWidth + 1));
            pipeImage = loadImage("p" + (cellWidth + 1));
            bgColor = themeColors[difficulty];
            this.boardWidth = this.board.cols * this.cellWidth + 1;
            this.boardHeight = this.board.rows * this.cellHeight + 1;
            this.boardX = (176 - this.boardWidth) / 2;
            // Centers the board horizontally and vertically between the header line and the
            // soft-key bar.
            this.boardY = fontHeight + (208 - fontHeight - this.boardHeight - lineGap) / 2;
            this.cellCount = this.board.rows * this.board.cols;
            this.cellSprites = new TileSprite[this.cellCount];
            for (int next = this.boardY, row = 0, cell = 0; row < this.board.rows; ++row, next += this.cellHeight) {
                int col = 0, nextX = this.boardX;
                for (; col < this.board.cols; ++col, nextX += this.cellWidth, ++cell) {
                    // Pipe sheets have 13 frames in one row and ball sheets have 11.
                    this.cellSprites[cell] = new TileSprite(pipeImage, 13, 1);
                    this.cellSprites[cell].setVisible(true);
                    this.cellSprites[cell].setOffset(nextX, next);
                    addSprite(this.cellSprites[cell]);
                }
            }
            for (int i = 0; i < 7; ++i) {
                this.flowSprites[i] = new TileSprite(ballImage, 11, 1);
                addSprite(flowSprites[i]);
            }
            for (int i = 0; i < 14; ++i) {
                markerSprites[i] = new TileSprite(ballImage, 11, 1);
                // Both ends of a pair share a frame: markers 0 and 1 use frame 1, markers 2 and 3
                // use frame 2, and so on.
                markerSprites[i].setFrame(1 + i / 2);
                addSprite(markerSprites[i]);
            }
            // The cursor is added last so it draws over cells and markers.
            this.cursorSprite = new TileSprite(ballImage, 11, 1);
            addSprite(this.cursorSprite);
            this.shownSizeClass = this.board.sizeClass;
            Runtime.getRuntime().gc();
        }

        int i = 0;
        // End points are stored in `pairRows`/`pairCols` in pairs, so `pairCount * 2` markers are
        // shown and the rest hidden.
        while (i < this.board.pairCount*2) {
            markerSprites[i].setVisible(true);
            markerSprites[i].setOffset(this.boardX + this.board.pairCols[i] * this.cellWidth,
                                       this.boardY + this.board.pairRows[i] * this.cellHeight);
            ++i;
        }
        while (i < 14) {
            markerSprites[i++].setVisible(false);
        }
        for (i = 0; i < 7; ++i) {
            this.flowSprites[i].setVisible(false);
        }
        this.cursorSprite.setVisible(false);
        syncSprites();
    }

    private void layoutMenu() {
        // With a header image the header gets an extra third of its height and no text title.
        this.menuHeaderHeight = headerHeight;
        if (headerImage != null) {
            menuHeaderHeight += menuHeaderHeight / 3;
            this.menuTitle = null;
        } else
            this.menuTitle = "--- Pipelines ---";
        this.menuFont = smallBoldFont;
        this.textPad = 1;

        this.menuAvailHeight = 208 - lineGap;
        // The larger font and padding are used only when at least 100 px remain above the soft-key
        // bar.
        if (menuAvailHeight >= 100) {
            this.menuFont = mediumBoldFont;
            this.textPad = 2;
        }

        this.menuRowHeight = this.menuFont.getHeight() + 2 * this.textPad;
        this.visibleRows = (menuAvailHeight - this.menuHeaderHeight) / this.menuRowHeight;
        this.menuColX = 2;

        // largest glyph size that still fits inside a menu row
        iconHeight = glyphSizes.length;
        // Finds the highest index whose glyph size is positive and smaller than a row; it stops at
        // index 0 whatever that holds.
        while (--iconHeight > 0 &&
               (glyphSizes[iconHeight] <= 0 || glyphSizes[iconHeight] >= this.menuRowHeight))
            ;
        // The icon strip holds 11 frames side by side, so one frame is a twelfth, not an eleventh;
        // rather, each frame is the strip width divided by 11, and that value is both the column
        // width and the icon height.
        if ((menuIcons = loadImage("b" + (glyphSizes[iconHeight] + 1), false)) != null)
            menuColX = iconHeight = menuIcons.getWidth() / 11;

        buildMenu(menuMode);
    }

    private void resetSprites() {
        this.sprites = new TileSprite[111];
        this.spriteCount = 0;
        Runtime.getRuntime().gc();
    }

    public void keyPressed(int key) {
        // -5 select, -6 left soft key, -7 right soft key
        if (key == -5 && screen != 10)
            key = -6;
        int action = 0;

        // Off the game screen, directions become their `Canvas` action codes and FIRE becomes the
        // left soft key. Those codes are small positives, so they never clash with
        // `KEY_NUM0`..`KEY_NUM9` (48..57).
        if (key < 0 && key != -6 && key != -7) {
            action = getGameAction(key);
            if (screen != 10)
                switch (action) {
                case Canvas.UP:
                case Canvas.LEFT:
                case Canvas.RIGHT:
                case Canvas.DOWN:
                    key = action; break;
                case Canvas.FIRE:
                    key = -6; break;
                default:
                    break;
                }
        }

        switch (screen) {
        case 0:
            // The first key skips the logo to the title phase; a later one goes to the menu once a
            // tick has passed.
            if (phase < 3) {
                logoImage = null;
                idleTicks = 0;
                phase = 3;
                repaint();
            } else if (idleTicks > 1) {
                showIntro();
            }
            return;
        case 1:
            if (key == -6) {
                // Cases are menu ids: 0 resumes (`pendingLevel -1`), 1 starts the next level
                // (`pendingLevel 0`), 2, 3 and 6 open those screens, 4 cycles difficulty, 5
                // toggles sound and 7 shows credits.
                int id = selectedMenuIndex();
                switch (id) {
                case 0:
                    pendingLevel = -1;
                    setScreen(10);
                    break;
                case 1:
                    pendingLevel = 0;
                    setScreen(10);
                    break;
                case 2:
                case 3:
                case 6:
                    setScreen(id);
                    break;
                case 4:
                    if (++difficulty >= 5)
                        difficulty = 0;
                    // Changing difficulty during a saved game rebuilds the menu in menu mode,
                    // which drops the resume item, and keeps the difficulty row selected.
                    if (!menuMode) {
                        buildMenu(true);
                        selectItemById(4);
                        break;
                    }
                    updateMenuLabels();
                    break;
                case 5:
                    Game.soundEnabled = !Game.soundEnabled;
                    updateMenuLabels();
                    break;
                case 7:
                    showCredits();
                    break;
                default:
                    break;
                }
            } else {
                handleMenuKey(key);
            }
            repaint();
            return;
        case 2:
            if (key == -6) {
                // The returned index from the last help paint is the next page start; once it
                // reaches the text end, credits follow.
                if ((phase = helpPageCount) >= labels[45].length())
                    showCredits();
                repaint();
                return;
            }
            // fall through
        case 7:
            // Credits advance a page while `phase` is below `helpPageCount`.
            if (key == -6) {
                if (phase < helpPageCount) {
                    phase++;
                    refreshCount = 1;
                    repaint();
                }
                return;
            }
            // fall through
        case 3:
            // Erasing records is offered only when `paint` counted at least one nonzero score into
            // `helpPageCount`.
            if (key == -6) {
                if (helpPageCount > 0)
                    setScreen(12);
                return;
            }
            break;
        case 6: {
            int len = inputDigits.length();
            if (key == -7) {
                if (len > 0) {
                    inputDigits = inputDigits.substring(0, len-1);
                    repaint();
                } else setScreen(1);
                return;
            }
            if (key == -6) {
                try {
                    // An empty entry throws and plays the error sound. Typed numbers are 1..999,
                    // which `startLevel` turns into a zero-based level.
                    pendingLevel = Integer.parseInt(inputDigits);
                    setScreen(10);
                    return;
                } catch (NumberFormatException ex) {
                    Game.playSound(0, true);
                    return;
                }
            }
            // Accepts at most three digits and no leading zero.
            if (key >= KEY_NUM0 && key <= KEY_NUM9 && len < 3 && (len > 0 || key > KEY_NUM0)) {
                inputDigits += Integer.toString(key - KEY_NUM0);
                repaint();
            }
            return;
        }
        case 11:
            break;
        case 12:
            if (key == -6) {
                // Confirmed erase clears every difficulty's best score and saves at once.
                for (int i = 0; i < 5; i++)
                    levelScores[i] = 0;
                saveSettings();
                setScreen(3);
                return;
            }
            if (key == -7)
                setScreen(3);
            return;
        case 13:
            // Yes resets the board before resuming, No resumes as it was; both go back through
            // `startLevel(-1)`.
            if (key == -6)
                board.resetBoard();
            else if (key != -7)
                return;
            pendingLevel = -1;
            setScreen(10);
            return;
        default: {
            // The completion box is dismissed by either soft key, select or fire, with a full
            // redraw.
            if (levelDone) {
                if (key == -6 || key == -7 ||
                        key == -5 || action == Canvas.FIRE) {
                    levelDone = false;
                    refreshCount = 2;
                    repaint();
                }
                return;
            }
            if (menuMode) {
                if (key == -7) {
                    returnToMenu(true);
                    // When `board.generating` is set, the menu opens on stage choice.
                    if (board.generating)
                        selectItemById(6);
                } else if ((key == -6 || key == -5 ||
                            action == Canvas.FIRE) && !board.generating) {
                    startLevel(0);
                    repaint();
                }
                return;
            }
            boolean selectionMade = false;
            switch (key) {
            // Saves the elapsed time before the restart question so the clock does not run on the
            // confirmation page.
            case -7: case KEY_POUND:
                updateElapsed();
                setScreen(13);
                return;
            case -6:
                returnToMenu(true);
                return;
            // Select, star and the odd and zero keys act as FIRE; 2, 4, 6 and 8 move.
            case -5: case KEY_STAR:
            case KEY_NUM0: case KEY_NUM1:
            case KEY_NUM3: case KEY_NUM5:
            case KEY_NUM7: case KEY_NUM9:
                action = Canvas.FIRE; break;
            case KEY_NUM2:
                action = Canvas.UP; break;
            case KEY_NUM4:
                action = Canvas.LEFT; break;
            case KEY_NUM6:
                action = Canvas.RIGHT; break;
            case KEY_NUM8:
                action = Canvas.DOWN; break;
            default:
                break;
            }
            switch (action) {
            case Canvas.UP:
                selectionMade = board.moveCursor(PipeGame.BITS_UP); break;
            case Canvas.LEFT:
                selectionMade = board.moveCursor(PipeGame.BITS_LEFT); break;
            case Canvas.RIGHT:
                selectionMade = board.moveCursor(PipeGame.BITS_RIGHT); break;
            case Canvas.DOWN:
                selectionMade = board.moveCursor(PipeGame.BITS_DOWN); break;
            case Canvas.FIRE:
                selectionMade = board.toggleLock(); break;
            default:
                break;
            }
            // Redraws only when the board reports a change.
            if (selectionMade) {
                syncSprites();
                if (board.solved) {
                    // No score is counted while `board.generating` is set.
                    if (!board.generating)
                        updateRecord();
                    // `startFlows` then switches to completion mode, and the paint is flushed
                    // before the sounds play.
                    board.gameState = 2;
                    startFlows();
                    this.levelDone = true;
                    repaint();
                    serviceRepaints();
                } else {
                    repaint();
                    serviceRepaints();
                }
                if (board.gameState == PipeGame.STATE_SOLVED) {
                    Game.playSound(0, true);
                    Game.playSound(1, true);
                    Game.playSound(0, true);
                    Game.playSound(1, true);
                    Game.playSound(0, true);
                    Game.playSound(1, true);
                } else {
                    Game.playSound(board.gameState, false);
                }
                // -1 keeps the same state from playing a sound twice.
                board.gameState = -1;
            }
            return;
        }
        }
        // Reached by screens 11 and 3, and by 2 and 7 through fall-through: left soft key quits,
        // right returns to the menu.
        if (key == -6) {
            Game.quit();
            return;
        }
        if (key == -7)
            showIntro();
    }

    public void pauseGame() {
        // Stops the worker loop and saves through `returnToMenu` without switching screens.
        running = false;
        display.setCurrent(null);
        returnToMenu(false);
    }

    private void showIntro() {
        // Drops splash and credit images; `showCredits` reloads what it needs.
        phase = 1000;

        rubiksImage = null;
        secondLogoImage = null;
        titleImage = null;
        logoImage = null;

        setScreen(1);
    }

    private void loadSettings() {
        RecordStore recordStore = null;
        // Defaults hold if the store is missing or short: menu mode, no play time, difficulty I.
        menuMode = true;
        this.playTimeMs = 0L;
        difficulty = 0;

        try {
            recordStore = RecordStore.openRecordStore("Settings", false);
            ByteArrayOutputStream recOut = new ByteArrayOutputStream();
            // Concatenates records 1..19 and stops at the first that cannot be read, matching one
            // blob written by `saveSettings`.
            recordIndex = 1;
            while (recordIndex < 20) {
                try {
                    recOut.write(recordStore.getRecord(recordIndex));
                } catch (Exception ex) {
                    break;
                }
                ++recordIndex;
            }
            ByteArrayInputStream recIn = new ByteArrayInputStream(recOut.toByteArray());
            DataInputStream dis = new DataInputStream(recIn);

            // Layout: 5 × (short level id, int best score), sound flag, difficulty byte, and a
            // resume flag followed by level number, `generating` flag, play time and board state.
            for (int i = 0; i < 5; ++i) {
                levelIds[i] = dis.readShort();
                levelScores[i] = dis.readInt();
            }
            Game.soundEnabled = dis.readBoolean();
            byte savedDifficulty;
            // An out-of-range stored difficulty keeps the default 0.
            if ((savedDifficulty = dis.readByte()) >= 0 && savedDifficulty < 5)
                difficulty = savedDifficulty;
            if (dis.readBoolean()) {
                board.beginLevel(dis.readShort());
                board.generating = dis.readBoolean();
                playTimeMs = dis.readLong();
                // A game resumes only if the board state reads back completely.
                menuMode = !board.readState(recIn);
            }
        } catch (Exception ex) {
        }
        // `closeStore` ignores a null store left by a failed open.
        closeStore(recordStore);
    }

    private void computeMenuLayout() {
        // Seven or fewer items means the first id is skipped, so ids start at 1.
        this.menuOffset = (this.menuCount = this.menuItems.length) <= 7 ? 1 : 0;
        this.menuAreaHeight = Math.min(this.menuCount, this.visibleRows) * this.menuRowHeight;
        this.menuTop = (this.menuAvailHeight - this.menuHeaderHeight - this.menuAreaHeight) / 2;
        // The scroll bar column needs 5 px only when items exceed the visible rows.
        this.scrollBarX = 176 - (this.menuCount > this.visibleRows ? 5 : 2);
    }

    private int selectedMenuIndex() {
        return this.selectedIndex + this.menuOffset;
    }

    private int handleMenuKey(int key) {
        switch (key) {
        case -7:
            setScreen(11);
            return 0;
        case Canvas.UP:
            // Up and down wrap around the list.
            if (--selectedIndex < 0)
                selectedIndex = menuCount - 1;
            selectItem(selectedIndex);
            return 0;
        case Canvas.DOWN:
            if (++selectedIndex >= menuCount)
                selectedIndex = 0;
            selectItem(selectedIndex);
            return 0;
        default:
            if (key >= KEY_NUM0 && key <= KEY_NUM9) {
                // Number keys jump straight to the item with that id, if the menu shows it.
                key -= KEY_NUM0;
                if (key >= menuOffset && key < menuCount + menuOffset)
                    selectItem(key - menuOffset);
                return 0;
            }
            // Unhandled keys are returned to the caller.
            return key;
        }
    }

    private void drawMenu(Graphics g) {
        int x = menuColX, y = this.menuHeaderHeight + this.menuTop;

        if (backImage != null) {
            // A list overlapping the background image forces full redraws so the image is
            // repainted under it.
            if (y + this.menuAreaHeight > backY)
                refreshCount = 1;
            if (refreshCount != 0) {
                drawBackground(g, this.menuTitle);
                menuDirty = true;
                if (headerImage != null)
                    g.drawImage(headerImage, 88, 2, 17);
            }
        } else if (refreshCount != 0) {
            drawBackground(g, this.menuTitle);
            if (headerImage != null)
                g.drawImage(headerImage, 88, 2, 17);
            menuDirty = true;
        }
        g.setColor(0x0099bbee);

        // A full list redraw happens after changes; otherwise only the icon column is cleared for
        // the icon to move.
        if (this.menuDirty) {
            if (refreshCount == 0)
                g.fillRect(0, y, 176, menuAreaHeight);
            if (this.menuCount > this.visibleRows) {
                int barPos, barHeight = this.menuRowHeight - 2;
                // The last item pins the thumb to the bottom; others step by the area height
                // divided by the item count.
                barPos = this.selectedIndex == this.menuCount - 1 ? this.menuAreaHeight - barHeight - 1 :
                    1 + this.selectedIndex * ((this.menuAreaHeight - 2) / this.menuCount);
                g.setColor(0x00005599);
                g.drawLine(this.scrollBarX + 2, y, this.scrollBarX + 2, y + this.menuAreaHeight - 1);
                g.fillRect(this.scrollBarX + 1, y + barPos, 3, barHeight);
            }
            // Clips item text so it cannot draw into the scroll bar.
            g.setClip(0, y, this.scrollBarX - 1, this.menuAreaHeight);
            g.setFont(this.menuFont);
            for (int i = 0, itemIdx = this.firstVisible; i < visibleRows && i < this.menuCount; ++i, ++itemIdx) {
                g.setColor(0x00000000);
                if (itemIdx == selectedIndex) {
                    g.fillRect(x, y, 176, this.menuRowHeight);
                    g.setColor(0x0099bbee);
                    selectedY = y;
                }
                String item = this.menuItems[itemIdx];
                // Items in "label:value" form are split after the colon, and the value is
                // right-aligned against the scroll bar.
                int pos = item.indexOf(":");
                if (pos > 0) {
                    pos++;
                    g.drawString(item.substring(0, pos), x + 1, y + this.textPad, 20);
                    g.setColor(itemIdx == this.selectedIndex ? 0x00bfcdf5 : 0x00005599);
                    g.drawString(item.substring(pos),
                                 this.scrollBarX - 1, y + this.textPad, 24);
                } else g.drawString(item, x + 1, y + this.textPad, 20);
                y += this.menuRowHeight;
            }
            g.setClip(0, 0, 177, 209);
            this.menuDirty = false;
        } else g.fillRect(0, y, menuColX, this.menuAreaHeight);

        if (menuIcons != null) {
            y = this.selectedY + (this.menuRowHeight - iconHeight) / 2;
            g.setClip(0, y, menuColX, iconHeight);
            // Shifts the icon strip so frame number equals the selected item's id.
            g.drawImage(menuIcons, -(selectedIndex + this.menuOffset) * menuColX, y, 20);
            g.setClip(0, 0, 177, 209);
        }

        drawOption(g, labels[15], 1);
        drawOption(g, labels[17], 0);
    }

    private void setMenuItem(int id, String string) {
        // Ids are shifted by the offset; anything outside the current list, such as id 0 in the
        // 7-item menu, is ignored.
        id -= menuOffset;
        if (string != null && id >= 0 && id < this.menuCount) {
            this.menuItems[id] = string;
            this.menuDirty = true;
        }
    }

    private void selectItem(int idx) {
        this.selectedIndex = idx;
        // Scrolls the window just enough to show the selection. Example: 5 visible rows, first 0
        // and selection 6 give 0 ≤ 1, so the first visible becomes 2, showing 2..6.
        if (this.firstVisible > this.selectedIndex) {
            this.firstVisible = this.selectedIndex;
        } else if (this.firstVisible <= this.selectedIndex - this.visibleRows) {
            this.firstVisible = this.selectedIndex - this.visibleRows + 1;
        }
        this.menuDirty = true;
        this.repaint();
    }

    private void selectItemById(int id) {
        id -= menuOffset;
        if (id >= 0 && id < this.menuCount) {
            selectItem(id);
        }
    }

    public void paint(Graphics g) {
        // Kept for `drawLevelInfo`, which draws through this field.
        this.graphics = g;

        switch (screen) {
        case 0:
            switch (phase) {
            case 0: case 1: case 2:
                // Without a logo the limit is one tick so the splash passes quickly; with one it
                // lasts ten.
                idleLimit = 1;
                if (logoImage != null) {
                    g.setColor(0x00ffffff);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(0x00005599);
                    g.setFont(smallPlainFont);
                    drawStack(g, 2, 204, labels[33],
                            null, this.logoImage, labels[34]);
                    idleLimit = 10;
                }
                return;
            case 3:
                if (titleImage != null) {
                    g.setColor(0x004477bb);
                    g.fillRect(0, 0, 176, 208);
                    int ih = titleImage.getHeight(),
                        ih2 = rubiksImage != null ? rubiksImage.getHeight() : 0,
                        ih3 = this.headerImage.getHeight();
                    // Bottom-aligns the title image. When title, rubiks image and header overflow
                    // the screen, the title may rise to sit under the rubiks image; otherwise the
                    // three are spread in the space.
                    layoutY = 208 - ih;
                    if (ih + ih2 + ih3 > 208) {
                        if (layoutY < ih2) {
                            layoutY = ih2;
                            if (ih2 > 208 - ih + ih/6)
                                layoutY = 208 - ih + ih/6;
                        }
                        if ((scrollOffset = layoutY - ih2) / 2 < 0)
                            scrollOffset = 0;
                        this.footerY = 208 - ih3 - 5;
                    } else {
                        scrollOffset = (layoutY - ih2 - ih3)/2;
                        this.footerY = this.layoutY - ih3;
                    }
                    g.drawImage(this.titleImage, 88, this.layoutY, 17);
                    if (ih2 > 0)
                        g.drawImage(this.rubiksImage, 88, this.scrollOffset, 17);
                    if (ih3 > 0)
                        g.drawImage(this.headerImage, 88, this.footerY, 17);
                    // Phase 99 plus a 35-tick limit makes `run` step to 100, which leads to the
                    // menu.
                    idleLimit = 35;
                    phase = 99;
                    return;
                }
                // fall through
            case 100:
                showIntro();
                break;
            default:
                break;
            }
            return;
        case 1:
            drawMenu(g);
            break;
        case 2:
            drawBackground(g, null);
            g.setFont(smallPlainFont);
            rowHeight = 208 - lineGap * 2;
            layoutY = 104 - lineGap;
            scrollOffset = 10;
            if (phase < labels[45].length()) {
                g.setColor(colorPalette[0]);
                // Draws one page from character offset `phase` and keeps the index where it
                // stopped for the next key press.
                helpPageCount = drawWrappedText(g, labels[45], phase, scrollOffset, layoutY,
                        176 - scrollOffset * 2, rowHeight, 1, 6);
            }
            drawOption(g, labels[18], 1);
            drawOption(g, labels[16], 0);
            return;
        case 3:
            drawBackground(g, labels[3]);
            titleFont = largeBoldFont;
            layoutY = 40;
            rowHeight = 24;
            g.setFont(titleFont);
            g.setColor(0x00000000);
            // Here `helpPageCount` counts difficulties with a nonzero best score.
            helpPageCount = 0;
            rowIndex = 0;
            do {
                g.drawString(labels[10 + rowIndex] + ":",
                    1, layoutY, 20);
                if (levelScores[rowIndex] > 0) {
                    g.drawString(String.valueOf(levelScores[rowIndex]),
                        175, layoutY, 24);
                    ++helpPageCount;
                } else {
                    g.drawString("-", 175, layoutY, 24);
                }
                layoutY += rowHeight;
            } while (++rowIndex < 5);
            if (helpPageCount > 0)
                drawOption(g, labels[22], 1);
            drawOption(g, labels[16], 0);
            return;
        case 6:
            drawBackground(g, null);
            g.drawImage(headerImage, 88, 2, 17);

            // Box width is measured on " 999 " to fit the longest entry.
            textWidth = largeBoldFont.stringWidth(" 999 ");
            rowHeight = largeBoldFont.getHeight() + 4;
            drawWrappedText(g, labels[35], 0,
                            88, headerHeight + 30, 156, 208, 1, 17);
            layoutY = 104 - rowHeight;
            g.setColor(0x00000000);
            g.drawRect(88 - textWidth/2, layoutY, textWidth - 2, rowHeight);
            g.setFont(mediumPlainFont);
            g.drawString("(1-999)", 88, layoutY + rowHeight + 4, 17);
            g.setFont(largeBoldFont);
            g.drawString(inputDigits, 88, layoutY + 4, 17);

            // `phase` is flipped every 200 ms by `run`, which blinks the text cursor after the
            // digits.
            if (phase != 0) {
                textWidth = largeBoldFont.stringWidth(inputDigits) / 2;
                g.drawRect(88 + textWidth, layoutY + 2, 1, rowHeight - 4);
            }
            if (inputDigits.length() > 0) {
                drawOption(g, labels[24], 1);
                drawOption(g, labels[22], 0);
                return;
            }
            drawOption(g, labels[23], 0);
            return;
        case 7:
            if (refreshCount != 0) {
                drawBackground(g, labels[28]);

                layoutY = 0;

                switch (phase) {
                case 0: {
                    String credits = labels[29] + ": 1.3" +
                        labels[30] + "6";
                    g.setFont(smallBoldFont);
                    drawStack(g, layoutY, 208 - layoutY - lineGap,
                            null, rubiksImage, this.headerImage, credits);
                    // The first credits page makes one more page available.
                    helpPageCount = 1;
                    break;
                }
                case 1:
                    g.setFont(smallPlainFont);
                    g.setColor(0x00ffffff);
                    g.fillRect(0, 0, 176, 208);
                    g.setColor(0x00005599);
                    drawStack(g, layoutY, 208 - layoutY - lineGap,
                            labels[31], this.logoImage, this.secondLogoImage,
                            this.secondLogoImage != null ? null : "(C)2003 Pocket Arcade");
                    break;
                case 2:
                    g.setFont(smallPlainFont);
                    drawStack(g, layoutY, 208 - layoutY - lineGap,
                            labels[32], this.logoImage, this.titleImage, null);
                    break;
                default:
                    break;
                }
                if (phase < helpPageCount)
                    drawOption(g, labels[18], 1);
                drawOption(g, labels[16], 0);
            }
            break;
        case 10:
            // `busy` is set while `startLevel` rebuilds sprites, so no half-built board is drawn.
            if (busy)
                return;
            try {
                if (refreshCount != 0) {
                    drawBackground(g, null);
                    if (!levelDone && fontHeight > 0) {
                        // Header line between the top and the board: difficulty left, one-based
                        // level number right.
                        layoutY = (boardY - fontHeight)/2;
                        g.setFont(mainFont);
                        g.drawString(labels[10 + this.board.sizeClass],
                                     1, layoutY, 20);
                        g.drawString("# " + (board.levelNumber+1),
                                     175, layoutY, 24);
                        if (!menuMode) {
                            drawOption(g, labels[36], 1);
                            drawOption(g, labels[37], 0);
                        }
                    }
                }
                if (!menuMode && !levelDone) {
                    // `board.redraw` drives the cursor blink; frame 9 or 10 shows whether
                    // `lockMode` is on.
                    this.cursorSprite.setVisible(this.board.redraw);
                    if (this.board.redraw) {
                        this.cursorSprite.setOffset(this.boardX + this.board.cursorCol * this.cellWidth,
                                                    this.boardY + this.board.cursorRow * this.cellHeight);
                        this.cursorSprite.setFrame(!this.board.lockMode ? 9 : 10);
                    }
                }
                if (!menuMode) {
                    drawCells(g);
                    if (levelDone)
                        drawLevelInfo();
                    else if (startTimeMs < 0L)
                        startTimeMs = System.currentTimeMillis() - playTimeMs;
                } else if (levelDone) {
                    // During completion, cells are drawn only in the first few animation ticks,
                    // after which the info box is painted over the current image.
                    if (phase < 3)
                        drawCells(g);
                    drawLevelInfo();
                } else {
                    drawCells(g);
                    if (!board.generating)
                        drawOption(g, labels[19], 1);
                    drawOption(g, labels[20], 0);
                }
            } catch (Exception ex) { }
            break;
        case 11:
            drawTitlePage(g, labels[40]);
            return;
        case 12:
            drawTitlePage(g, labels[41]);
            return;
        case 13:
            drawTitlePage(g, labels[39]);
            return;
        default:
            return;
        }
        // Screens reaching here (menu, credits, game) count down the forced full redraws.
        if (refreshCount > 0)
            --refreshCount;
        else if (refreshCount < 0)
            refreshCount = 0;
    }

    public void returnToMenu(boolean showMenu) {
        Game.stopSound();
        // Elapsed time is stored only for a game in play; the settings are saved in every case.
        if (screen == 10) {
            if (!menuMode)
                updateElapsed();
            if (showMenu) {
                buildMenu(menuMode);
                setScreen(1);
            }
        }
        saveSettings();
    }

    private void startLevel(int levelNo)
    {
        // `busy` keeps `paint` and `run` from touching the board while it changes.
        this.busy = true;
        Game.stopSound();
        try {
            // `levelNo`: 0 gives the next level at the current difficulty, n > 0 gives the typed
            // stage n as index n-1, -1 resumes the current board and -10 only rebuilds.
            if (levelNo >= 0) {
                if (levelNo == 0)
                    this.board.advanceLevel(difficulty, true);
                else
                    this.board.beginLevel(--levelNo);
                // New levels restart the clock.
                this.playTimeMs = 0L;
                this.levelDone = true;
            }
            buildBoard();
        } catch (Exception ex) {
        }
        // All but -10 leave completion mode and restart the clock at the next paint; a new level's
        // `levelDone` is cleared once `fontHeight` is set.
        if (levelNo > -10) {
            if (this.levelDone)
                this.levelDone = fontHeight <= 0;
            menuMode = false;
            this.startTimeMs = -1L;
        }
        // A later re-entry to the game screen with nothing new pending only rebuilds.
        pendingLevel = -10;
        busy = false;
        refreshCount = 3;
    }

    public void run()
    {
        // Resources load once on the first thread start; a failure replaces the canvas with an
        // error form.
        if (!loaded) {
            try {
                loadResources();
            } catch (Exception ex) {
                Form form = new Form("--- Error ---");
                form.append(ex.toString());
                display.setCurrent(form);
                return;
            }
        }
        running = true;
        while (running) {
            frameStartMs = System.currentTimeMillis();

            sleepMs = 100L;
            switch (screen) {
            case 0:
                // Splash phases advance when ticks pass the limit set by the last paint; 100 is a
                // fallback if no paint lowers it.
                if (++idleTicks > idleLimit) {
                    idleLimit = 100;
                    idleTicks = 0;
                    ++phase;
                    repaint();
                }
                break;
            case 1:
                ++phase;
                repaint();
                // Menu ticks every half second.
                sleepMs = 500L;
                break;
            case 6:
                phase = phase ^ 1;
                repaint();
                sleepMs = 200L;
                break;
            case 10:
                if (!busy) {
                    if (!menuMode) {
                        // While playing, a repaint happens only when the blink state changes.
                        if (board.tickBlink())
                            repaint();
                        sleepMs = !board.lockMode ? 300 : 200;
                        break;
                    }
                    advanceFlows();
                    repaint();
                    sleepMs = 30L;
                }
                break;
            default:
                break;
            }
            try {
                serviceRepaints();
                // Waits only for the rest of the frame; a frame longer than `sleepMs` goes
                // straight on.
                lastFrameMs = System.currentTimeMillis() - frameStartMs;
                if (lastFrameMs < sleepMs)
                    synchronized (this) {
                        this.wait(sleepMs - lastFrameMs);
                    }
            } catch (InterruptedException ex) {
            }
        }
        // Cleared so `setScreen` knows a new thread may be started.
        gameThread = null;
        running = false;
    }

    // Moves each flow one pixel along its pipe; at cell borders the next direction is taken
    // from the pipe bits, and a flow that reaches an end point starts again from its origin.
    private void advanceFlows()
    {
        // Also counts ticks for the record banner blink in `drawLevelInfo`.
        ++phase;
        for (int ch = 0; ch < board.pairCount; ++ch) {
            int yoff = flowSprites[ch].getOffsetY() - boardY,
                xoff = flowSprites[ch].getOffsetX() - boardX,
                cellY = yoff / cellHeight, cellX = xoff / cellWidth,
                dir = flowDirections[ch];

            // New directions are taken only on exact cell corners; in between, the flow keeps
            // moving one pixel per tick.
            if (xoff % cellWidth == 0 && yoff % cellHeight == 0) {
                int bits = board.cells[cellY][cellX].pipeBits;
                // At the start the end point's pipe bits give the way out.
                if (dir == PipeGame.BITS_NONE)
                    dir = bits;
                else if ((dir & bits) == 0) {
                    // A cell with more than one bit is a pipe to follow: the flow takes its bits
                    // minus the one `board.mirrorDirection` returns for its current direction. A
                    // single-bit cell is the far end, so the flow restarts at its origin.
                    if (bits != PipeGame.BITS_RIGHT && bits != PipeGame.BITS_UP
                            && bits != PipeGame.BITS_DOWN && bits != PipeGame.BITS_LEFT)
                        dir = bits & ~board.mirrorDirection(dir);
                    else {
                        xoff = board.pairCols[ch*2] * cellWidth;
                        yoff = board.pairRows[ch*2] * cellHeight;
                        dir = PipeGame.BITS_NONE;
                    }
                }
                flowDirections[ch] = dir;
            }
            switch (dir) {
            case PipeGame.BITS_UP:
                --yoff; break;
            case PipeGame.BITS_RIGHT:
                ++xoff; break;
            case PipeGame.BITS_DOWN:
                ++yoff; break;
            case PipeGame.BITS_LEFT:
                --xoff; break;
            default:
                break;
            }

            flowSprites[ch].setOffset(boardX + xoff, boardY + yoff);
        }
    }

    private void saveSettings() {
        RecordStore rs = null;
        try {
            // Creates the store if needed and always rewrites from record 1, the layout
            // `loadSettings` reads.
            rs = RecordStore.openRecordStore("Settings", true);
            recordIndex = 1;
            ByteArrayOutputStream bos;
            DataOutputStream dos = new DataOutputStream(
                bos = new ByteArrayOutputStream());

            for (int i = 0; i < 5; ++i) {
                dos.writeShort(levelIds[i]);
                dos.writeInt(levelScores[i]);
            }
            dos.writeBoolean(Game.soundEnabled);
            dos.writeByte(difficulty);

            // The game is stored only while it is being played; in menu mode just the false flag
            // is written.
            if (!menuMode) {
                dos.writeBoolean(true);
                dos.writeShort(this.board.levelNumber);
                dos.writeBoolean(this.board.generating);
                dos.writeLong(this.playTimeMs);
                // `DataOutputStream` writes straight through, so the board bytes written to `bos`
                // follow the header in order.
                this.board.writeState(bos);
            } else dos.writeBoolean(false);

            writeRecord(rs, bos.toByteArray());
        } catch (Exception ex) {
            System.out.println("writeRs: " + ex);
        }
        closeStore(rs);
    }

    private void syncSprites() {
        for (int i = 0, row = 0; row < this.board.rows; ++row) {
            for (int col = 0; col < this.board.cols; ++col, ++i) {
                // Each cell sprite's frame number is the cell's `pipeBits` value.
                this.cellSprites[i].setFrame(this.board.cells[row][col].pipeBits);
            }
        }
    }

    public void setScreen(int newScreen)
    {
        // With the loop stopped, waits for the old thread to clear `gameThread` before one is
        // started below.
        if (!running)
            while (gameThread != null)
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException ex) {
                }
        // Flushes pending paints for the old screen before `screen` changes.
        serviceRepaints();
        screen = newScreen;
        // Entering the game screen consumes `pendingLevel`.
        if (newScreen == 10)
            startLevel(pendingLevel);
        refreshCount = 2;
        // Each screen starts at phase 0 with two full redraws.
        phase = 0;
        repaint();
        if (gameThread == null) {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public void repaintScreen()
    {
        // Re-enters the current screen; for the game this runs `startLevel` with the last pending
        // value.
        setScreen(screen);
    }

    private void showCredits()
    {
        this.secondLogoImage = loadImage("wp2p");
        this.logoImage = loadImage("wlogo");
        this.rubiksImage = loadImage("rubiks");
        setScreen(7);
    }

    private void updateMenuLabels()
    {
        // Items use the "label:value" form that `drawMenu` splits at the colon.
        setMenuItem(4,
                labels[4] + ":" + labels[10 + difficulty]);
        setMenuItem(5,
                labels[5] + ":" +
                (Game.soundEnabled ? labels[8] : labels[9]));
    }

    private void updateElapsed() {
        long now = System.currentTimeMillis();
        // Counts only after the clock started; -1 and 0 leave the stored time unchanged.
        if (this.startTimeMs > 0L && now > startTimeMs)
            this.playTimeMs = now - this.startTimeMs;
    }
}
