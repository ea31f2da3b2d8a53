import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Opens the shipped page through the stand-in host and plays it by its key and mouse listeners. */
public class SpheresTest {

    private static final String PAGE = "target/classes/Spheres.html";

    private final List<AppletViewer> hosts = new ArrayList<>();
    private File englishPage;

    @After
    public void close() {
        for (AppletViewer host : hosts)
            host.dispose();
        if (englishPage != null)
            englishPage.delete();
    }

    private Spheres open(String page) throws Exception {
        AppletViewer host = new AppletViewer(page);
        hosts.add(host);
        Spheres game = (Spheres) host.applet;
        paint(game); // lays out the link, as the window's first paint does
        return game;
    }

    private Spheres openEnglish() throws Exception {
        englishPage = new File("target/classes/SpheresEnglish.html");
        Files.writeString(englishPage.toPath(), Files.readString(new File(PAGE).toPath())
                          .replace("</applet>", "<param name=\"language\" value=\"en\">\n</applet>"));
        return open(englishPage.getPath());
    }

    // Paints and events run on the AWT event thread, as the window's own do, so they never
    // share the back buffer with a repaint at the same time.
    private static BufferedImage paint(Spheres game) throws Exception {
        BufferedImage image = new BufferedImage(game.getWidth(), game.getHeight(), BufferedImage.TYPE_INT_RGB);
        EventQueue.invokeAndWait(() -> game.paint(image.getGraphics()));
        return image;
    }

    private static void press(Spheres game, int keyCode) throws Exception {
        EventQueue.invokeAndWait(() -> game.keyPressed(
                new KeyEvent(game, KeyEvent.KEY_PRESSED, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED)));
    }

    private static void click(Spheres game, int x, int y) throws Exception {
        EventQueue.invokeAndWait(() -> game.mouseClicked(
                new MouseEvent(game, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false)));
    }

    /** Clicks the middle of cell x, y of the 40 x 40 spheres under the 72-pixel title strip. */
    private static void clickCell(Spheres game, int x, int y) throws Exception {
        click(game, x * 40 + 20, 72 + y * 40 + 20);
    }

    private static Field field(String name) throws Exception {
        Field field = Spheres.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static Object get(Spheres game, String name) throws Exception {
        return field(name).get(game);
    }

    /** Sets a field; a board is set as a copy, so the test keeps its own. */
    private static void set(Spheres game, String name, Object value) throws Exception {
        if (value instanceof byte[][]) {
            byte[][] board = ((byte[][]) value).clone();
            for (int x = 0; x < board.length; x++)
                board[x] = board[x].clone();
            value = board;
        }
        field(name).set(game, value);
    }

    /** A full board where no two neighbours share a colour: no move is possible. */
    private static byte[][] noMoveBoard() {
        byte[][] board = new byte[10][8];
        for (int x = 0; x < 10; x++)
            for (int y = 0; y < 8; y++)
                board[x][y] = (byte) ((x + 2 * y) % 3 + 1);
        return board;
    }

    @Test
    public void pageOpensOnTheStartScreen() throws Exception {
        Spheres game = open(PAGE);

        assertFalse((boolean) get(game, "isPlaying"));
        for (byte[] column : (byte[][]) get(game, "board"))
            assertArrayEquals(new byte[8], column);
        BufferedImage image = paint(game);
        assertEquals(0xC8D8E8, image.getRGB(200, 10) & 0xFFFFFF); // the title image
    }

    @Test
    public void gAndSpaceStartLevelZeroWithThreeColours() throws Exception {
        for (int key : new int[] {KeyEvent.VK_G, KeyEvent.VK_SPACE}) {
            Spheres game = open(PAGE);
            press(game, key);

            assertTrue((boolean) get(game, "isPlaying"));
            assertEquals(0, (int) get(game, "level"));
            for (byte[] column : (byte[][]) get(game, "board"))
                for (byte colour : column)
                    assertTrue(colour >= 1 && colour <= 3);
        }
    }

    @Test
    public void moveRemovesTheGroupScoresAndCompacts() throws Exception {
        Spheres game = open(PAGE);
        press(game, KeyEvent.VK_G);
        byte[][] board = noMoveBoard();
        for (int y = 0; y < 8; y++)
            board[3][y] = 4; // a whole column ...
        board[4][7] = 4;     // ... and the sphere beside its foot
        board[8][7] = 5;
        board[9][7] = 5;     // a second group, so the level goes on
        set(game, "board", board);

        clickCell(game, 3, 2);

        byte[][] expected = new byte[10][8];
        for (int x = 0; x < 3; x++)
            expected[x + 1] = board[x].clone();          // columns left of the empty one close up to the right
        for (int y = 1; y < 8; y++)
            expected[4][y] = board[4][y - 1];            // the column above the removed sphere falls
        for (int x = 5; x < 10; x++)
            expected[x] = board[x].clone();
        assertArrayEquals(expected, (byte[][]) get(game, "board"));
        assertEquals(9 * 10 + 1, (int) get(game, "score"));

        clickCell(game, 6, 3); // a lone sphere
        clickCell(game, 0, 7); // an empty cell
        assertArrayEquals(expected, (byte[][]) get(game, "board"));
        assertEquals(91, (int) get(game, "score"));
    }

    @Test
    public void levelEndsWithBonusOnlyWhenClearedAndGameEndsAfterTheLast() throws Exception {
        Spheres game = open(PAGE);
        press(game, KeyEvent.VK_G);
        byte[][] pair = new byte[10][8];
        pair[8][7] = 1;
        pair[9][7] = 1;

        set(game, "board", pair);
        clickCell(game, 8, 7);
        assertEquals(21 + 500, (int) get(game, "score"));
        assertEquals(1, (int) get(game, "level"));

        pair[7][7] = 2; // a lone sphere stays
        set(game, "board", pair);
        clickCell(game, 8, 7);
        assertEquals(521 + 22, (int) get(game, "score"));
        assertEquals(2, (int) get(game, "level"));
        assertNotEquals(0, ((byte[][]) get(game, "board"))[0][0]); // the next level's board

        pair[7][7] = 0;
        set(game, "level", 7);
        set(game, "board", pair);
        clickCell(game, 8, 7);
        int finalScore = 543 + 28 + 500 * 8;
        assertFalse((boolean) get(game, "isPlaying"));
        assertEquals(finalScore, (int) get(game, "bestScore"));

        press(game, KeyEvent.VK_G);
        assertEquals(0, (int) get(game, "score"));
        assertEquals(finalScore, (int) get(game, "bestScore"));
    }

    @Test
    public void hShowsTheHelpInEachLanguage() throws Exception {
        for (Spheres game : new Spheres[] {open(PAGE), openEnglish()}) {
            int before = paint(game).getRGB(200, 232);
            press(game, KeyEvent.VK_H);
            // showHelp reads every HelpMsg line of the bundle and draws the box over the board.
            assertNotEquals(before, paint(game).getRGB(200, 232));
        }
    }

    @Test
    public void languageComesFromThePageParameters() throws Exception {
        assertEquals("Niveau : ", open(PAGE).bundle.getString("Level.str"));
        assertEquals("Level: ", openEnglish().bundle.getString("Level.str"));
    }

    @Test
    public void linkAsksTheHostToShowTheSite() throws Exception {
        Spheres game = open(PAGE);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            click(game, 290, 408);
        } finally {
            System.setOut(out);
        }
        assertEquals("showDocument _blank http://www.gamesite.example/php/refout.php3?name=Spheres&url="
                     + new File(PAGE).getAbsoluteFile().toURI().toURL(), printed.toString().trim());
    }
}
