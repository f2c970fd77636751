/*
 * Hosts BattleScreen on the display. A thread started by start loops tick, repaint and
 * serviceRepaints, then sleeps frameDelay milliseconds until halt clears running. Keys first
 * update the screen's key state and then call its handlers, and visibility changes pause or resume
 * it. paint stores the Graphics in g and calls render, which calls back the draw methods here, so
 * every drawing helper writes through g during that paint. The helpers turn y-up world points into
 * screen points, read loosely typed tables through val and len, and skip sprites, tiles or text
 * whose data is missing or out of range.
 */
import game.ActorConfig;
import game.Battle;
import game.GameUtils;
import game.Unit;
import game.Updatable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

/**
 * The host of BattleScreen: runs the game loop, forwards keys and draws what the screen asks for
 * on the 240 x 320 display. World coordinates are y-up: a world point (wx, wy) is drawn at
 * (wx - camX, camY + 290 - wy). Sprite data: module row {image slot, x, y, w, h}, frame piece
 * {module, dx, dy, flags} (flags bit 0 mirrors, bit 1 flips), mapmodule row {x, y, w, h}.
 * Arguments whose declared type the screen has not fixed yet are taken as Object (any array or
 * boxed number) and read through val/len.
 */
public class ShopCanvas extends Canvas implements Runnable {

    /**
     * TOP is the anchor of most text; SELECT marks the cursor row and the step lines under a list.
     */
    static final int WHITE = 0xffffff, SELECT = 0xffff00, TOP = Graphics.TOP | Graphics.LEFT;
    /** Grade colour per level (column 0); upgradeCost and bonusOf know only these four. */
    static final int[][] GRADE_COLORS = {{0x000000}, {0x000000}, {0x00ff00}, {0x0000ff}, {0xff00ff}};
    /** Names of the menu entry and tab ids that no data file labels. */
    final MIDlet midlet;
    /**
     * Built in the constructor with this canvas as its host, so render can call the draw methods
     * back.
     */
    final BattleScreen screen;
    /**
     * Set by paint just before screen.render runs; every helper below draws through it.
     */
    Graphics g;
    /**
     * Written by start and halt on the caller's thread and read by the loop thread on each pass;
     * volatile makes the loop see halt's write.
     */
    volatile boolean running;
    /**
     * ARGB buffer that fillAlphaRect falls back to when the caller passes none large enough; it is
     * replaced by a larger one only when too small.
     */
    int[] fadeBuffer;

    public ShopCanvas(MIDlet midlet) {
        this.midlet = midlet;
        // Full-screen mode gives paint the whole 240 x 320 area that every layout here assumes.
        setFullScreenMode(true);
        // The screen gets its host here, but no tick runs until start launches the loop thread.
        screen = new BattleScreen(this);
    }

    // ---- loop, paint, keys, lifecycle --------------------------------------------------------

    public void start() {
        // Set before the thread starts so run's first check of running passes.
        running = true;
        // The loop runs on its own thread, so startApp returns at once.
        new Thread(this).start();
    }

    /** Ends the loop and the music. */
    public void halt() {
        // The loop sees this at its next check, so one more tick and paint may still run after
        // halt returns.
        running = false;
        screen.stopMusic();
    }

    public void run() {
        try {
            while (running) {
                // Tick before paint, so each frame shows the state of the tick just run.
                screen.tick();
                repaint();
                // serviceRepaints blocks until paint has finished, so a frame is drawn fully
                // before the sleep and the next tick.
                serviceRepaints();
                // At least 1 ms even when frameDelay is 0 or negative; with the default 80 the
                // loop runs about 12 ticks a second, plus the time tick and paint take.
                Thread.sleep(Math.max(1, screen.frameDelay));
            }
        } catch (InterruptedException e) {
            // An interrupt during the sleep ends the loop with running left false.
            running = false;
        }
    }

    protected void paint(Graphics graphics) {
        // The draw methods that render calls during this paint all use this Graphics.
        g = graphics;
        // Resets the clip to the whole display, because drawTiles narrows it while drawing a
        // layer.
        g.setClip(0, 0, 240, 320);
        screen.render();
    }

    protected void keyPressed(int key) {
        // The key state is set before the handler runs, so the handler sees the key as held.
        screen.setKeyState(key, 1);
        screen.onKeyPressed(key);
    }

    protected void keyReleased(int key) {
        // Cleared before onKeyReleased, so the handler sees the key as up.
        screen.setKeyState(key, 0);
        screen.onKeyReleased(key);
    }

    protected void hideNotify() {
        // Called when the canvas leaves the screen, for example when a call or another app takes
        // over.
        screen.pauseOnHide();
    }

    protected void showNotify() {
        screen.resumeOnShow();
    }

    /** Title-menu "exit". */
    public void quit() {
        // Stops the loop and the music first, because notifyDestroyed does not call destroyApp.
        halt();
        midlet.notifyDestroyed();
    }

    /** Each logic tick; the loop repaints after it, so there is nothing more to do here. */
    public void onTick(int[] stateCounters) {
    }

    /** A cursor, tab or choice changed: draw it at once. */
    public void onCursorMoved() {
        // repaint only queues a paint; it shows the change before the loop's next tick instead of
        // waiting for it.
        repaint();
    }

    public int getColor(int index, int column) {
        // Any column but 0, or an index outside the table, gives 0 (black); getColor(2, 0) gives
        // 0x00ff00, getColor(5, 0) gives 0.
        if (index < 0 || index >= GRADE_COLORS.length || column != 0) {
            return 0;
        }
        return GRADE_COLORS[index][column];
    }

    // ---- helpers ----------------------------------------------------------------------------

    static int len(Object a) {
        // Only these four array kinds have a length here; anything else, null included, counts as
        // 0, so loops over it draw nothing.
        if (a instanceof byte[]) return ((byte[]) a).length;
        if (a instanceof short[]) return ((short[]) a).length;
        if (a instanceof int[]) return ((int[]) a).length;
        if (a instanceof Object[]) return ((Object[]) a).length;
        return 0;
    }

    /** Element i of an integral array, or the number itself; 0 when there is none. */
    static int val(Object a, int i) {
        // A boxed number is returned whatever i is, so a single value can stand in for a whole
        // column.
        if (a instanceof Number) return ((Number) a).intValue();
        // Out-of-range indexes and null arrays read as 0 instead of throwing.
        if (i < 0 || i >= len(a)) return 0;
        // Bytes are sign-extended, so a stored 0xC8 reads as -56.
        if (a instanceof byte[]) return ((byte[]) a)[i];
        if (a instanceof short[]) return ((short[]) a)[i];
        if (a instanceof int[]) return ((int[]) a)[i];
        return 0;
    }

    static Font font() {
        Font[] f = Updatable.fonts;
        // Falls back to the platform default font while Updatable.fonts is unset or empty.
        return f != null && f.length > 0 && f[0] != null ? f[0] : Font.getDefaultFont();
    }

    void text(String s, int x, int y, int rgb, int anchor) {
        // A null string draws nothing, which lets callers pass null for a line they do not want
        // shown.
        if (s == null) return;
        g.setFont(font());
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    /** Draws s wrapped at chars characters a line (and at '\n'); returns the lines drawn. */
    int wrap(String s, int x, int y, int lineHeight, int chars, int rgb) {
        if (s == null) return 0;
        // At least one character a line, so a narrow width or a wide font cannot make a zero-width
        // line.
        chars = Math.max(1, chars);
        int lines = 0;
        int start = 0;
        // Runs to s.length() inclusive so the final line is drawn at the end of the string.
        for (int i = 0; i <= s.length(); i++) {
            boolean end = i == s.length() || s.charAt(i) == '\n';
            // A line ends at a newline, at the end of the string, or once it reaches chars
            // characters.
            if (end || i - start == chars) {
                // On a full line, breaks at the last space at or before i; for "ab cd ef" with
                // chars 4, i is 4, the space is at 2, and "ab" is drawn.
                int cut = end ? i : s.lastIndexOf(' ', i);
                // No space after start means one long word, so the line is cut hard at chars
                // characters: "abcdef" with chars 4 draws "abcd", then "ef".
                cut = cut > start ? cut : i;
                text(s.substring(start, cut), x, y + lines * lineHeight, rgb, TOP);
                lines++;
                // Skips the newline or the space the line broke at; after a hard cut the next line
                // starts at i itself.
                start = end || cut < i ? cut + 1 : i;
                // The loop's i++ then resumes the scan at start.
                i = start - 1;
            }
        }
        return lines;
    }

    /** The name of id from labels, or of menu entry id when labels is null. */
    static String label(String[][] labels, int id) {
        // Null labels selects the menu-entry names, texts[0][3].
        if (labels == null) {
            labels = Updatable.texts[0][3];
        }
        // Each label row holds its text in column 0; a missing row or text gives "#" and the id,
        // for example "#99".
        if (id >= 0 && id < labels.length && labels[id] != null && labels[id].length > 0 && labels[id][0] != null) {
            return labels[id][0];
        }
        // Keeps the list drawable even when no text names an id.
        return "#" + id;
    }

    static int sel(byte[][] cells, int step) {
        // Column 0 of cells[step] is the selected row; a missing step or empty cell gives row 0.
        return cells != null && step >= 0 && step < cells.length && cells[step] != null && cells[step].length > 0
                ? cells[step][0] : 0;
    }

    int menuRow(byte[][] cells) {
        // The selected row of the current tab's step, as tabSteps records it per tab.
        return sel(cells, screen.tabSteps[screen.currentTab]);
    }

    /** Item ids that name a list's rows: rows from first on are weapon slots, named by item 31 + their type. */
    int[] itemIdsOf(byte[] rows, int first) {
        int[] ids = new int[len(rows)];
        for (int i = 0; i < ids.length; i++) {
            // Rows before first are item ids already; later rows index slotData, whose column 1 is
            // a type. Rows {5, 2} with first 1 give {5, 31 + slotData[2][1]}, so type 0 names item
            // 31.
            ids[i] = i < first ? rows[i] : 31 + screen.slotData[rows[i]][1];
        }
        return ids;
    }

    /** A shop or status page's step: two lines under its list. */
    void step(String upper, String lower) {
        // Fixed lines at y 236 and 256; text skips a null line, so a caller can draw one line or
        // both.
        text(upper, 20, 236, SELECT, TOP);
        text(lower, 20, 256, SELECT, TOP);
    }

    void box(int x, int y, int w, int h) {
        // Fills black, then outlines in white; w - 1 and h - 1 keep the outline inside the w x h
        // area.
        fillRect(x, y, w, h, 0);
        g.setColor(WHITE);
        g.drawRect(x, y, w - 1, h - 1);
    }

    int camX() {
        // The screen's camera x shifted by gameVars[19]; every world drawing uses this sum.
        return screen.cameraPosition[0] + screen.gameVars[19];
    }

    int camY() {
        // The camera y shifted by gameVars[20], used the same way as camX.
        return screen.cameraPosition[1] + screen.gameVars[20];
    }

    /** One sprite frame with its anchor at screen (sx, sy). */
    void frame(Image[] imgs, short[][] pieces, short[][] modules, int sx, int sy, boolean mirror) {
        // Any missing table skips the whole frame.
        if (imgs == null || pieces == null || modules == null) return;
        for (int i = 0; i < pieces.length; i++) {
            short[] p = pieces[i];
            // A piece needs at least module, dx and dy, and a module index inside the table.
            if (p == null || p.length < 3 || p[0] < 0 || p[0] >= modules.length) continue;
            short[] m = modules[p[0]];
            // The module must name a loaded image slot.
            if (m == null || m.length < 5 || m[0] < 0 || m[0] >= imgs.length || imgs[m[0]] == null) continue;
            Image img = imgs[m[0]];
            // drawRegion throws IllegalArgumentException for a region outside its image, so such
            // modules are skipped instead.
            if (m[3] <= 0 || m[4] <= 0 || m[1] < 0 || m[2] < 0 || m[1] + m[3] > img.getWidth()
                    || m[2] + m[4] > img.getHeight()) continue;
            int f = p.length > 3 ? p[3] : 0;
            // Mirroring the frame reverses a piece's own mirror bit, so a piece already mirrored
            // in the data is drawn unmirrored.
            boolean mx = mirror ^ ((f & 1) != 0);
            boolean my = (f & 2) != 0;
            // Mirror with flip is a 180-degree turn; flip alone is a mirror turned 180 degrees, a
            // vertical flip.
            int t = mx ? (my ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR)
                    : (my ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
            // Mirrored pieces reflect about the anchor: with sx 100, dx 10 and width 20 the piece
            // spans 110..130 normally and 70..90 mirrored.
            int x = mirror ? sx - p[1] - m[3] : sx + p[1];
            // dy is not reflected; a flipped piece keeps its place and only its pixels turn.
            g.drawRegion(img, m[1], m[2], m[3], m[4], t, x, sy + p[2], TOP);
        }
    }

    /** Frame frameId of role at world (wx, wy). */
    void sprite(Image[][] images, short[][][] modules, short[][][][] frames, int role, int frameId,
                int wx, int wy, int camX, int camY, boolean mirror) {
        // Any missing table, role or frame id draws nothing.
        if (images == null || modules == null || frames == null || role < 0 || role >= images.length
                || role >= modules.length || role >= frames.length || frames[role] == null
                || frameId < 0 || frameId >= frames[role].length) return;
        // World to screen with y up: world (500, 100) with camX 400 and camY 0 lands at (100,
        // 190).
        frame(images[role], frames[role][frameId], modules[role], wx - camX, camY + 290 - wy, mirror);
    }

    /** Every running row of u's matrix, at the current camera. */
    void rows(Unit u) {
        if (u == null || u.matrix == null) return;
        for (int i = 0; i < u.matrix.length; i++) {
            // Only rows whose column 8 is above 0 are drawn; rows whose column 11 is not 0 are
            // placed at the 0, 0 passed here.
            if (u.matrix[i] != null && u.matrix[i][8] > 0) {
                drawEntity(u.matrix[i], 0, 0, 1, screen.images, screen.roleModules, screen.roleFrames,
                        screen.actionData, camX(), camY());
            }
        }
    }

    /** Black screen (state 4) or a framed box over the world (state 7), overlaySprite's rows, title. */
    void panel(String title, Unit overlaySprite) {
        // State 7 keeps the world visible around a framed box; any other state clears the whole
        // display to black.
        if (screen.state[0] == 7) {
            box(10, 40, 220, 240);
        } else {
            fillRect(0, 0, 240, 320, 0);
        }
        rows(overlaySprite);
        text(title, 120, 46, WHITE, Graphics.TOP | Graphics.HCENTER);
    }

    /** A list of ids with their labels, a value per row (by id or by position) and a cursor; scrolls to it. */
    void list(Object ids, String[][] labels, int cursor, Object values, boolean byId, int y) {
        // Starts late enough to keep the cursor on screen: with y 40, (270 - 40) / 20 is 11, so
        // cursor 15 starts the list at row 5 and draws the cursor at y 240.
        int first = Math.max(0, cursor - (270 - y) / 20 + 1);
        // Rows stop at y 270, leaving the bottom for steps, money and soft-key labels.
        for (int i = first, n = len(ids); i < n && y < 270; i++, y += 20) {
            int id = val(ids, i);
            int rgb = i == cursor ? SELECT : WHITE;
            text((i == cursor ? "> " : "  ") + label(labels, id), 20, y, rgb, TOP);
            if (values != null) {
                // byId reads the value at the row's id, for counts kept per item; otherwise at the
                // row's position, for columns built in list order.
                text(String.valueOf(val(values, byId ? id : i)), 220, y, rgb, Graphics.TOP | Graphics.RIGHT);
            }
        }
    }

    void money(ActorConfig player) {
        // The purse is shown only when the player and its purse exist.
        if (player != null && player.purse != null) {
            text("Gold " + player.purse[0], 220, 276, WHITE, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    void stats(ActorConfig p, int y) {
        if (p == null) return;
        // Health and mana show index 0 over index 1, attack and defense index 1; val turns a
        // missing array into 0 instead of throwing.
        String[] s = {"Lv " + val(p.level, 0), "HP " + val(p.health, 0) + "/" + val(p.health, 1),
                "MP " + val(p.mana, 0) + "/" + val(p.mana, 1), "ATK " + val(p.attack, 1),
                "DEF " + val(p.defense, 1), "EXP " + val(p.reward, 0) + "/" + val(p.reward, 1)};
        for (int i = 0; i < s.length; i++) {
            text(s[i], 30, y + i * 20, WHITE, TOP);
        }
    }

    void bar(int x, int y, int w, int h, int value, int max, int rgb) {
        g.setColor(0x404040);
        g.fillRect(x, y, w, h);
        g.setColor(rgb);
        // Fill width is value / max of w, clamped to 0..w; w 80, value 30 and max 120 give 20 px,
        // and max 0 draws no fill.
        g.fillRect(x, y, max > 0 ? Math.max(0, Math.min(w, w * value / max)) : 0, h);
    }

    void tabs(byte[] tabs, int current, Unit overlaySprite) {
        fillRect(0, 0, 240, 320, 0);
        rows(overlaySprite);
        for (int i = 0, n = len(tabs); i < n; i++) {
            // Centres n labels in equal columns across 240 px: with three tabs at x 40, 120 and
            // 200.
            text(label(null, tabs[i]), (2 * i + 1) * 120 / n, 8, i == current ? SELECT : WHITE, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // ---- host methods: screens ---------------------------------------------------------------

    public void drawSplash(Image[] cached) {
        fillRect(0, 0, 240, 320, WHITE);
        // Slot 1 of the cached images is the splash; a null array or image leaves the screen
        // white.
        drawImage(cached == null ? null : cached[1], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
    }

    public void drawSlides(Image[] cached, int first) {
        fillRect(0, 0, 240, 320, 0);
        int[] c = screen.stateCounters;
        // Shows slide first for the first half of the counter and first + 1 after: with c[1] 40,
        // counts 0..19 show first and 20 on show first + 1; c[1] 0 always shows first.
        int k = c[1] > 0 && c[0] * 2 >= c[1] ? first + 1 : first;
        if (cached != null && k < cached.length) {
            drawImage(cached[k], 120, 160, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    public void drawLoading(Image[][] images, int bgRgb, int barRgb, int progress, int total) {
        fillRect(0, 0, 240, 320, bgRgb);
        // The bar is filled in proportion to progress over total, as bar computes.
        bar(20, 280, 200, 8, progress, total, barRgb);
        text("Loading", 120, 262, WHITE, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawLoadingTip(int titleIndex, int tipIndex) {
        // Tip image slot 34; an empty or missing slot draws no picture.
        Image[] tips = screen.images[34];
        drawImage(tips == null || tips.length == 0 ? null : tips[0], 120, 120, Graphics.VCENTER | Graphics.HCENTER);
        String[][] tip = screen.texts[0][1];
        // The tip index wraps around the tip count and abs admits negatives; with a 10 px
        // character, 220 px holds 22 characters a line.
        wrap(tip[Math.abs(tipIndex) % tip.length][0], 10, 230, 16, 220 / GameUtils.charWidth(font()), WHITE);
    }

    public void drawSoundPrompt(Image[][] images, short[][][][] frames, short[][][] modules) {
        fillRect(0, 0, 240, 320, 0);
        text("Turn sound on?", 120, 140, WHITE, Graphics.TOP | Graphics.HCENTER);
        // Labels at the bottom corners over the two soft keys.
        text("Yes", 4, 316, WHITE, Graphics.BOTTOM | Graphics.LEFT);
        text("No", 236, 316, WHITE, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void drawTitleMenu(byte[] titleMenuEntries, byte[][] cells, int phase, Unit titleMenuSprite, Image[][] images,
                             short[][][][] frames, short[][][] modules) {
        fillRect(0, 0, 240, 320, 0);
        rows(titleMenuSprite);
        // Entry names come from the menu labels; menuRow picks the selected row for the current
        // tab.
        list(titleMenuEntries, null, menuRow(cells), null, false, 150);
        // Phase 1 draws the overwrite question over the menu.
        if (phase == 1) {
            box(20, 120, 200, 60);
            text("Overwrite the saved game?", 120, 140, WHITE, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void drawSoundSettings(Image[][] images, Battle audio, short[][][][] frames, short[][][] modules) {
        boolean[] m = Battle.muted;
        panel("Sound", null);
        // muted[1] set reads as music off; a missing array reads as on.
        text("Music " + (m != null && m.length > 1 && m[1] ? "off" : "on"), 30, 100, SELECT, TOP);
        text("Left: music on", 30, 120, WHITE, TOP);
        text("Right: music off", 30, 140, WHITE, TOP);
        text("Back", 236, 316, WHITE, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** Help page (4/4), inn (7/14) or boss intro (7/25), told apart by the screen's flags[0]. */
    public void drawPanel(Image[][] images, Unit overlaySprite, int a, int b, short[][][][] frames, short[][][] modules) {
        // flags[0] picks the page: 4 help, 14 inn, anything else the boss intro.
        switch (screen.flags[0]) {
            case 4:
                panel("Help " + (a + 1) + "/" + b, overlaySprite);
                String[][][][] t = screen.texts;
                // Help page a is texts[0][0][a]; any missing level skips the text but keeps the
                // panel.
                if (t != null && t[0] != null && t[0][0] != null && a >= 0 && a < t[0][0].length && t[0][0][a] != null) {
                    wrap(t[0][0][a].length > 0 ? t[0][0][a][0] : null, 20, 70, 20, 200 / GameUtils.charWidth(font()), WHITE);
                }
                break;
            case 14:
                panel("Inn", overlaySprite);
                // a equal to 2 asks for paid rest.
                text(a == 2 ? "Rest for 100 gold?" : "Rest and save?", 120, 140, WHITE, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                panel("Boss " + a, overlaySprite);
                // The drop is named by item b + 31, the same 31 + type numbering as itemIdsOf.
                text("Drop " + label(Updatable.texts[1][0], b + 31), 120, 140, WHITE, Graphics.TOP | Graphics.HCENTER);
                break;
        }
    }

    public void drawAboutPage(Image[][] images, short[][][][] frames, short[][][] modules) {
        panel("About", null);
        // Column 0 of the first about entry, wrapped to 200 px.
        wrap(screen.texts[0][2][0][0], 20, 70, 20, 200 / GameUtils.charWidth(font()), WHITE);
        text("Back", 236, 316, WHITE, Graphics.BOTTOM | Graphics.RIGHT);
    }

    public void drawShopTabs(Image[][] images, Unit overlaySprite, byte[] gearTabs, int currentTab,
                             short[][][][] frames, short[][][] modules) {
        // Tabs are drawn by label with the current one highlighted.
        tabs(gearTabs, currentTab, overlaySprite);
    }

    public void drawBuyPage(Image[][] images, Unit overlaySprite, int phase, Object slotLevels, byte[] gearList, int cursor,
                             byte[][] cells, ActorConfig player, String[][] labels, short[][][][] frames,
                             short[][][] modules) {
        // the price column is what one costs now (halved once stage 5 is bought)
        int[] one = new int[len(gearList)];
        for (int i = 0; i < one.length; i++) {
            // One unit's price per row, so the column follows the shop's current discount.
            one[i] = screen.costOf(gearList[i], 1);
        }
        // The cursor row is step 0's cell; the cursor argument here is the page's step, not a row.
        list(gearList, labels, sel(cells, 0), one, false, 40);
        // Step 1 shows the quantity in gameVars[8]; the confirm line needs phase 1 and purse[1]
        // holds the total.
        step(cursor == 1 ? "Quantity " + screen.gameVars[8] : null,
                phase == 1 && cursor <= 1 ? "Buy for " + player.purse[1] + " gold?" : null);
        // Step 3 is the result; step's first call drew nothing there, so these lines stand alone,
        // phase 0 bought, 1 no gold, others no room.
        if (cursor == 3) {
            step(phase == 0 ? "Bought" : phase == 1 ? "Not enough gold" : "Cannot carry more",
                    phase == 1 ? "OK: buy more gold" : null);
        }
        money(player);
    }

    public void drawSellPage(Image[][] images, Unit overlaySprite, int phase, Object slotLevels, Object gearLevels,
                               Object ownedFlags, Object gearCosts, byte[][] weaponTable, int[] itemCounts, int cursor,
                               byte[][] cells, ActorConfig player, String[][] labels, short[][][][] frames,
                               short[][][] modules) {
        // stacked items first, then weapon slots; the value column is what one sells for
        byte[] rows = (byte[]) gearLevels;
        // The first inventory.length rows are stacked items; the rest are weapon slots.
        int first = screen.inventory.length;
        int[] one = new int[rows.length];
        for (int i = 0; i < one.length; i++) {
            // gainOf's first argument is 0 for stacked items and 1 for weapon slots; the column
            // shows what one sells for.
            one[i] = screen.gainOf(i < first ? 0 : 1, rows[i], 1);
        }
        // itemIdsOf names slot rows by weapon item, so both kinds get labels.
        list(itemIdsOf(rows, first), labels, sel(cells, 0), one, false, 40);
        step(cursor == 1 ? "Quantity " + screen.gameVars[8] : null,
                cursor == 1 && phase == 1 ? "Sell for " + player.purse[1] + " gold?" : null);
        if (cursor == 3) {
            // Phase 0 is a sale; any other phase means the item is in use.
            step(phase == 0 ? "Sold" : "In use: cannot be sold", null);
        }
        money(player);
    }

    public void drawStatusTabs(Image[][] images, Unit overlaySprite, byte[] statusTabs, int currentTab, short[][][][] frames,
                         short[][][] modules) {
        tabs(statusTabs, currentTab, overlaySprite);
    }

    public void drawItemsPage(Image[][] images, Object shopItems, int[] itemCounts, Object itemPrices, byte[] cell,
                              ActorConfig player, String[][] labels, short[][][][] frames, short[][][] modules) {
        // Values are looked up by item id, so itemCounts is indexed directly by id.
        list(shopItems, labels, cell == null || cell.length == 0 ? 0 : cell[0], itemCounts, true, 40);
        money(player);
    }

    public void drawEquipPage(Image[][] images, int cursor, int phase, Unit overlaySprite, int[] itemCounts,
                              Object itemPrices, Object ownedFlags, byte[][] cells, ActorConfig player,
                              String[][] labels, short[][][][] frames, short[][][] modules) {
        // First 0 makes every row a slot index, each named by weapon item 31 + type.
        list(itemIdsOf((byte[]) ownedFlags, 0), labels, sel(cells, 0), null, false, 40);
        // Stats go under the list, so a weapon change shows its effect at once.
        stats(player, 150);
        if (cursor == 3) {
            text(phase == 0 ? "Weapon changed" : "Already in use", 20, 276, SELECT, TOP);
        }
    }

    public void drawUsePage(Image[][] images, int cursor, Unit overlaySprite, Object upgradeLevels, byte[][] cells,
                                Object slotLevels, String[][] labels, short[][][][] frames, short[][][] modules) {
        int row = sel(cells, 0);
        // Values are counts looked up by item id.
        list(upgradeLevels, labels, row, screen.itemCounts, true, 40);
        // Step 2 asks to use the selected item; step 3 shows the result from screen.phase, 0 for
        // used.
        step(cursor == 3 ? (screen.phase == 0 ? "Used" : "Cannot be used now") : null,
                cursor == 2 ? "Use " + label(labels, val(upgradeLevels, row)) + "?" : null);
    }

    public void drawWeaponsPage(Image[][] images, Unit overlaySprite, byte[] weaponList, Object rewardValues, byte[] cell,
                               ActorConfig player, String[][] labels, short[][][][] frames, short[][][] modules) {
        // Values are read by position, one per listed weapon.
        list(weaponList, labels, cell == null || cell.length == 0 ? 0 : cell[0], rewardValues, false, 40);
    }

    public void drawArmourPage(Image[][] images, Unit overlaySprite, byte[] armourList, byte[] cell, String[][] labels,
                               short[][][][] frames, short[][][] modules) {
        list(armourList, labels, cell == null || cell.length == 0 ? 0 : cell[0], null, false, 40);
    }

    public void drawDialog(Image[][] images, String text, int lines, int y, int lineHeight, int width,
                           short[][][][] frames, short[][][] modules) {
        fillRect(0, 0, 240, 320, 0);
        // Centres a block width pixels wide: width 200 gives x 20, holding 200 / charWidth
        // characters a line.
        wrap(text, (240 - width) / 2, y, lineHeight, width / GameUtils.charWidth(font()), WHITE);
    }

    public void drawResult(Image[][] images, int stageIndex, int stageRemaining, int requestState, Unit overlaySprite,
                           int[][] stageData, short[][][][] frames, short[][][] modules) {
        String[] states = {"Buy this stage?", "Sending...", "Done", "Failed", "Step done, more needed"};
        // requestState picks the title; a value outside 0..4 gives null, which text skips.
        panel(requestState >= 0 && requestState < states.length ? states[requestState] : null, overlaySprite);
        int c = Graphics.TOP | Graphics.HCENTER;
        text("Stage " + stageIndex, 120, 100, WHITE, c);
        text("Steps still needed: " + stageRemaining, 120, 120, WHITE, c);
        text("Price: one paid SMS per step", 120, 140, WHITE, c);
        // States 2 and 3 end the request, so only close is offered.
        text(requestState == 2 || requestState == 3 ? "OK: close" : "Left soft: send  Right soft: back", 120, 200,
                SELECT, c);
    }

    public void drawUpgradeChooser(Image[][] images, byte[] upgradeGroups, Unit overlaySprite, Object rewardValues, int cursor,
                              int phase, byte[][] cells, ActorConfig player, String[][] labels, short[][][][] frames,
                              short[][][] modules) {
        panel("Upgrade", overlaySprite);
        list(upgradeGroups, labels, sel(cells, 0), rewardValues, false, 70);
        // Step 2 confirms the price in purse[1]; step 3 shows the result, phase 0 done.
        String line = cursor == 2 ? "Buy for " + player.purse[1] + " gold?"
                : cursor == 3 ? (phase == 0 ? "Done" : "Not enough gold") : null;
        text(line, 120, 250, SELECT, Graphics.TOP | Graphics.HCENTER);
        money(player);
    }

    public void drawPageList(Image[][] images, Unit overlaySprite, int cursor, byte[][] cells, String[][] stringTable,
                              int page, int pages, byte[] textIndex, short[][][][] frames, short[][][] modules) {
        // a page shows its number; the list is headed as the pause menu names it (entry 31)
        panel(cursor == 1 ? "Page " + (page + 1) + "/" + pages : label(null, 31), overlaySprite);
        // The selected row of the list, kept while its pages are shown.
        int row = sel(cells, 0);
        // Step 1 reads the chosen entry page by page; any other step lists the entries.
        if (cursor == 1 && stringTable != null) {
            String[][] all = stringTable;
            // textIndex maps the row to a table entry; one outside the table shows no lines.
            int k = val(textIndex, row);
            String[] lines = k >= 0 && k < all.length ? all[k] : null;
            int per = lines == null || pages <= 0 ? 0 : (lines.length + pages - 1) / pages;
            for (int i = 0; i < per && page * per + i < lines.length; i++) {
                text(lines[page * per + i], 20, 70 + i * 20, WHITE, TOP);
            }
        } else {
            // Each entry is named by its first string in stringTable.
            list(textIndex, stringTable, row, null, false, 70);
        }
    }

    public void drawPauseMenu(Image[][] images, byte[] pauseMenuEntries, byte[] cell, short[][][][] frames,
                           short[][][] modules) {
        panel("Pause", null);
        // The selected entry is column 0 of cell, or 0 when cell is empty.
        list(pauseMenuEntries, null, cell == null || cell.length == 0 ? 0 : cell[0], null, false, 70);
    }

    /** Area map: one 12-px cell per screen; visited rooms filled, exits, player cell and cursor marked. */
    public void drawMap(Image[][] images, int mode, Unit overlaySprite, Object mapImages, byte[] rooms, Object layers,
                        Object tiles, Object mapOffset, int worldX, int worldY, int cellX, int cellY, byte[] marks,
                        byte[][][] extra, short[][][][] frames, short[][][] modules) {
        // The map sits in the panel box; cell row 0 ends at y 260 and rows grow upward.
        panel("Map", overlaySprite);
        int ox = 30, oy = 260, c = 12;
        // rooms holds triples {map, cell x, cell y}; a short last triple is ignored.
        for (int r = 0; rooms != null && r * 3 + 2 < rooms.length; r++) {
            int map = rooms[r * 3];
            // mapOffset pairs give a map's width and height in cells, at least 1.
            int w = Math.max(1, val(mapOffset, map * 2)), h = Math.max(1, val(mapOffset, map * 2 + 1));
            // A map at cell (2, 1) and 3 x 2 cells is drawn at x 54, y 224, 36 by 24 px.
            int x = ox + rooms[r * 3 + 1] * c, y = oy - (rooms[r * 3 + 2] + h) * c;
            // Rooms with a non-zero mark are filled blue, others dark grey.
            g.setColor(val(marks, r) != 0 ? 0x3060c0 : 0x202020);
            g.fillRect(x, y, w * c, h * c);
            g.setColor(WHITE);
            g.drawRect(x, y, w * c, h * c);
            // the room's exits (stageLayers row: cell x, cell y, exit mask per exit)
            byte[] exits = layers instanceof byte[][] && r < ((byte[][]) layers).length ? ((byte[][]) layers)[r] : null;
            // Each exit triple marks a 4 px square at the centre of its cell, relative to the
            // room's cell.
            for (int k = 0; exits != null && k + 2 < exits.length; k += 3) {
                g.setColor(0x40c040);
                g.fillRect(ox + (rooms[r * 3 + 1] + exits[k]) * c + c / 2 - 2, oy - (rooms[r * 3 + 2] + exits[k + 1]) * c - c / 2 - 2, 4, 4);
            }
        }
        g.setColor(0xff0000);
        // One cell per 240 x 320 screen of the world, inset 3 px; world (500, 100) fills cell (2,
        // 0) at x 57, y 251.
        g.fillRect(ox + worldX / 240 * c + 3, oy - (worldY / 320 + 1) * c + 3, c - 6, c - 6);
        g.setColor(SELECT);
        // The cursor outlines one cell, in the same cell coordinates as the rooms.
        g.drawRect(ox + cellX * c, oy - (cellY + 1) * c, c, c);
    }

    public void drawGameOver(Image[][] images, short[][][][] frames, short[][][] modules) {
        panel("Game over", null);
        // Only the labels of the two choices; the keys are handled by the screen.
        text("OK: retry", 120, 140, WHITE, Graphics.TOP | Graphics.HCENTER);
        text("Back: menu", 120, 160, WHITE, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawTimePanel(Image[][] images, Unit overlaySprite, int v7, int elapsed, int newRecord,
                            short[][][][] frames, short[][][] modules) {
        panel("Time", overlaySprite);
        // Counts 80 ms per tick: elapsed 1500 gives 120 s, shown as "2:00".
        int s = elapsed * 80 / 1000;
        // Seconds below 10 get a leading zero, so 65 s reads "1:05".
        text(s / 60 + ":" + (s % 60 < 10 ? "0" : "") + s % 60, 120, 140, WHITE, Graphics.TOP | Graphics.HCENTER);
        if (newRecord == 1) {
            text("New record!", 120, 160, SELECT, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void drawPlayerInfo(Image[][] images, Unit overlaySprite, ActorConfig player, short[][][][] frames,
                               short[][][] modules) {
        panel("Status", overlaySprite);
        // Same stat lines as a level-up, below the title.
        stats(player, 80);
        money(player);
    }

    public void drawPlayerStats(Image[][] images, Unit overlaySprite, int prevLevel, ActorConfig player, String[][] labels,
                                short[][][][] frames, short[][][] modules) {
        // a hero level-up (gainExperience) keeps the values before it in index 2 of each stat
        panel("Level up " + (player == null ? prevLevel : val(player.level, 2)) + " > " + (player == null ? 0 : val(player.level, 0)), overlaySprite);
        // The current stats from index 0 and 1; the line below lists the values before the
        // level-up.
        stats(player, 80);
        // Index 2 of each stat is read through val, so a player without those values shows 0.
        if (player != null) {
            text("was HP " + val(player.health, 2) + " MP " + val(player.mana, 2) + " ATK " + val(player.attack, 2)
                    + " DEF " + val(player.defense, 2), 30, 210, WHITE, TOP);
        }
    }

    /** Popup icon (bowSprite row 5), the dialog frame rows in play, and the text of a dialog event. */
    public void drawHud(Unit bowSprite, Unit overlaySprite, int v77, int v78, int v79, int v47, int v68, int hud,
                        byte[][] eventDefinitions, String[][][][] texts, Image[][] images, short[][][][] frames,
                        short[][][] modules) {
        // Only while the world is shown in state 7.
        if (screen.state[0] != 7) return;
        // Row 5 is drawn at its own world position, columns 5 and 6, whenever its column 8 is
        // above 0.
        if (bowSprite != null && bowSprite.matrix != null && bowSprite.matrix.length > 5 && bowSprite.matrix[5][8] > 0) {
            drawEntity(bowSprite.matrix[5], bowSprite.matrix[5][5], bowSprite.matrix[5][6], 1, images, modules,
                    frames, screen.actionData, camX(), camY());
        }
        // Any open overlay flag hides the dialog frame and text.
        if (screen.flags[0] != 0) return;
        rows(overlaySprite);
        // A dialog needs gameVars[44] equal to 1 and an event id inside the table.
        if (hud <= 0 || eventDefinitions == null || hud >= eventDefinitions.length || texts == null || screen.gameVars[44] != 1) return;
        // events() stores {uses, type, text id, priority} under each id, so column 1 is the type
        // and 2 the text id; gameVars[43] is the page.
        int type = eventDefinitions[hud][1], id = eventDefinitions[hud][2], page = screen.gameVars[43];
        // Only text types 1, 3 and 4 show a box: event 56 (type 1, text 1) shows page 0 of
        // texts[2][1].
        if ((type == 1 || type == 3 || type == 4) && texts[2] != null && id >= 0 && id < texts[2].length
                && texts[2][id] != null && page >= 0 && page < texts[2][id].length && texts[2][id][page] != null) {
            box(5, 200, 230, 88);
            wrap(texts[2][id][page][0], 10, 205, 20, 220 / GameUtils.charWidth(font()), WHITE);
            // OK is shown only when v47 is 1 and v68 is not above 0.
            if (v47 == 1 && v68 <= 0) {
                text("OK", 230, 286, SELECT, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    public void drawChapterTitle(boolean normal, int stage) {
        fillRect(0, 0, 240, 30, 0);
        // A non-normal chapter shows "..." instead of the area number.
        text(normal ? "Area " + (stage + 1) : "...", 120, 8, WHITE, Graphics.TOP | Graphics.HCENTER);
    }

    public void drawStatusPanel(Image[][] images, Unit overlaySprite, ActorConfig player, int v47, int v68, int v22,
                                byte[][] stageEvents, int hud, byte[][] eventDefinitions, String[][][][] texts,
                                short[][][][] frames, short[][][] modules) {
        if (player == null) return;
        // Health red above mana blue at the bottom left, each current over index 1.
        bar(40, 295, 80, 8, val(player.health, 0), val(player.health, 1), 0xff0000);
        bar(40, 307, 80, 8, val(player.mana, 0), val(player.mana, 1), 0x0060ff);
        text("Lv" + val(player.level, 0), 4, 293, WHITE, TOP);
        // Gold at the bottom right from purse[0].
        text(String.valueOf(val(player.purse, 0)), 236, 293, WHITE, Graphics.TOP | Graphics.RIGHT);
    }

    // ---- host methods: drawing primitives and the world --------------------------------------

    public void fillRect(int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    public void drawImage(Image img, int x, int y, int anchor) {
        // A null image draws nothing, so missing resources leave a gap.
        if (img != null) {
            g.drawImage(img, x, y, anchor);
        }
    }

    public void fillAlphaRect(int alpha, int rgb, int x, int y, int w, int h, int[] argbBuffer) {
        if (w <= 0 || h <= 0) return;
        // Alpha is clamped to 0..255 into the top byte: alpha 128 over black is 0x80000000.
        int argb = Math.max(0, Math.min(255, alpha)) << 24 | rgb & 0xffffff;
        // The caller's buffer is used when it holds the whole area; otherwise fadeBuffer, made
        // larger only when too small.
        int[] buf = argbBuffer != null && argbBuffer.length >= w * h ? argbBuffer : fadeBuffer;
        if (buf == null || buf.length < w * h) {
            buf = fadeBuffer = new int[w * h];
        }
        // Refills only when the first or last entry differs, so repeating the same fade each frame
        // skips the fill.
        if (buf[0] != argb || buf[w * h - 1] != argb) {
            for (int i = 0; i < w * h; i++) buf[i] = argb;
        }
        // processAlpha true blends by the alpha byte instead of copying opaque pixels.
        g.drawRGB(buf, 0, w, x, y, w, h, true);
    }

    /** One tile layer: (col, row, value) triples, clipped to the world view (y 30..289). */
    public void drawTiles(short[] cells, Image[] tileset, int offX, int offY, short[][] mapModules, Object extra,
                          int viewW, int viewH) {
        Image img = null;
        // Uses the last non-null image of the tileset.
        for (int i = tileset == null ? 0 : tileset.length - 1; i >= 0 && img == null; i--) img = tileset[i];
        if (cells == null || img == null || mapModules == null) return;
        // Clips to the world view below the 30 px top strip; paint's clip is restored after.
        g.setClip(0, 30, viewW, viewH);
        // Cells come as (col, row, module) triples; a short last triple is ignored.
        for (int i = 0; i + 2 < cells.length; i += 3) {
            int v = cells[i + 2];
            short[] m = v >= 0 && v < mapModules.length ? mapModules[v] : null;
            // Row 0's bottom sits on y 290: with tileHeight 16 and offY 0 it spans 274..290.
            int sx = screen.tileWidth * cells[i] - offX, sy = offY + 290 - screen.tileHeight * (cells[i + 1] + 1);
            // Skips tiles outside the view and modules outside the image, which drawRegion would
            // reject.
            if (m == null || m.length < 4 || sx >= viewW || sy >= 30 + viewH || sx + m[2] <= 0 || sy + m[3] <= 30
                    || m[0] < 0 || m[1] < 0 || m[2] <= 0 || m[3] <= 0 || m[0] + m[2] > img.getWidth()
                    || m[1] + m[3] > img.getHeight()) continue;
            g.drawRegion(img, m[0], m[1], m[2], m[3], Sprite.TRANS_NONE, sx, sy, TOP);
        }
        g.setClip(0, 0, 240, 320);
    }

    public void drawUnit(Unit unit, Image[][] images, short[][][][] frames, short[][][] modules,
                         short[][][][] actions, short[][][] attackBoxes, short[][][] bodyBoxes, int camX, int camY) {
        if (unit != null && unit.frameIndex != null && unit.frameIndex.length > 0) {
            // frameIndex[0] is the frame to show; a dir other than 1 draws the unit mirrored.
            sprite(images, modules, frames, unit.frameSet, unit.frameIndex[0], unit.posX, unit.posY, camX, camY,
                    unit.dir != 1);
        }
    }

    /** One sprite row (see Unit.matrix): role [0], frame from action [1] at position [2]. */
    public void drawEntity(int[] row, int x, int y, int one, Image[][] images, short[][][] modules,
                           short[][][][] frames, short[][][][] actions, int camX, int camY) {
        // Column 0 picks the role's actions; short rows or unknown roles draw nothing.
        if (row == null || row.length < 12 || actions == null || row[0] < 0 || row[0] >= actions.length) return;
        short[][][] act = actions[row[0]];
        // Column 1 is the action and column 2 its step; a step without a frame skips the row.
        if (act == null || row[1] < 0 || row[1] >= act.length || act[row[1]] == null || row[2] < 0
                || row[2] >= act[row[1]].length || act[row[1]][row[2]] == null || act[row[1]][row[2]].length < 2) return;
        // Entry 1 of an action step is the frame id.
        int frameId = act[row[1]][row[2]][1];
        // Column 11 at 0 uses the row's own position, columns 5 and 6; otherwise the x, y given. A
        // column 7 other than 1 mirrors.
        sprite(images, modules, frames, row[0], frameId, row[11] == 0 ? row[5] : x, row[11] == 0 ? row[6] : y,
                camX, camY, row[7] != 1);
    }

    public void drawFrames(Image[] roleImages, short[][] frame, int x, int y, int one, short[][] modules, byte dir,
                           int camX, int camY, int role) {
        // Same world-to-screen mapping as sprite, for a frame passed in directly.
        frame(roleImages, frame, modules, x - camX, camY + 290 - y, dir != 1);
    }
}
