import java.applet.Applet;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Locale;
import java.util.Random;
import java.util.ResourceBundle;

public class Spheres extends Applet
    implements KeyListener, MouseListener {

    private URL codeBase;
    private MediaTracker mediaTracker;
    private Rectangle linkInterjeux;

    ResourceBundle bundle;
    String s;

    private Image bufImg;
    private Graphics bufG;

    private static Random rnd = new Random(); //Pour tirer les couleurs au hasard

    //Les images du jeu
    private Image imgBackground;
    private Image imgTitle;
    private Image[] imgSpheres;
    private int maxLevel = 7;

    //La grille de jeu
    private int bW; //Nombre d'éléments en largeur
    private int bH; //Nombre d'éléments en hauteur

    private byte[][] board;
    private byte[][] check; //Sauvegarde des groupes testés durant le coup

    //Les sphères
    private int offX;
    private int offY;
    private int sphW;
    private int sphH;

    private int xMenu;
    private int yMenu;

    private Rectangle recBoard;

    //Score
    private int bestScore = 0;
    private int score = 0;
    private int level = -1;

    //Etat
    private boolean isPlaying = false;
    private boolean isSoundOn = false;
    private boolean isHelpShowing = false;

    /**
     * Le groupe commence à x, y. checkGroup marque les sphères avec 1 si elles ne sont pas de la couleur recherchée
     * et avec 2 si elles le sont.
     */
    private int checkGroup(int x, int y) {
        // check is cleared before every search because groupSize treats 0 as unvisited.
        for (int i = 0; i < check.length; i++)
            for (int j = 0; j < check[i].length; j++)
                check[i][j] = 0;

        return groupSize(x, y, board[x][y]);
    }

    /**
     * Supprime le groupe sélectionné
     */

    private void clearGroup() {
        for (int i = 0; i < check.length; i++)
            for (int j = 0; j < check[i].length; j++)
                if (check[i][j] == 2)
                    board[i][j] = 0;
    }

    /**
     * Après avoir supprimé un groupe, fait descendre les sphères et les décale vers la droite
     * si des colonnes sont vides
     */

    private void compactGroup() {
        // Vertical compaction runs to completion first because the horizontal pass judges a column
        // empty by its bottom cell only. That test holds only once every column has settled
        // downward.
        while (compactVerticalGroup())
            repaint();

        while (compactHorizontalGroup())
            repaint();
    }

    /**
     * Décale vers la gauche les colonnes vides
     * @return vrai si le décalage a occasionné un déplacement
     */

    private boolean compactHorizontalGroup() {
        boolean moved = false;
        // Column x - 1 is copied into an empty column x, so spheres gather toward higher x. One
        // pass moves a column one step, and the caller repeats until nothing moves.
        for (int x = 1; x < bW; x++) {
            if ((board[x][bH - 1] == 0) && (board[x - 1][bH - 1] != 0)) {
                moved = true;
                for (int y = 0; y < bH; y++) {
                    board[x][y] = board[x - 1][y];
                    board[x - 1][y] = 0;
                }
            }
        }
        return moved;
    }

    /**
     * Descend les sphères groupées
     * @return True si une colonne a bougé
     */

    private boolean compactVerticalGroup() {
        boolean moved = false;
        // Scanning from the bottom row upward lets a gap pull the whole column above it down by
        // one cell per pass. moved only counts non-empty cells, so the caller's loop stops once
        // only zeros would shift.
        for (int y = bH - 1; y > 0; y--) {
            for (int x = 0; x < bW; x++) {
                if (board[x][y] == 0) {
                    board[x][y] = board[x][y - 1];
                    board[x][y - 1] = 0;
                    moved = moved || (board[x][y] != 0);
                }
            }
        }
        return moved;
    }

    public void destroy() {
    }

    /**
     * Joue un bip si le son est activé.
     */
    private void doInvalidMove(int x, int y) {
        if (isSoundOn)
            getToolkit().beep();
    }

    /**
     * Supprime la sélection courante et met à jour le score
     */

    private void doMove(int x, int y) {
        //Les points rapportés dépend entre autres du niveau en cours
        int n = 0; //Nombre de sphères supprimées

        //Suppression des 2
        for (int i = 0; i < board.length; i++)
            for (int j = 0; j < board[i].length; j++)
                if (check[i][j] == 2) {
                    board[i][j] = 0;
                    n++;
                }
        // The level bonus is added once per move, not per sphere. For example, 5 spheres at level
        // 2 score 5 * 10 + 3 = 53.
        score += n * 10 + (level + 1);

        repaint();
    }

    private Rectangle drawLink(Graphics g, String name, int x, int y) {
        //La taille du rectangle est-elle correcte???
        FontMetrics fm = g.getFontMetrics();
        Rectangle rect = fm.getStringBounds(name, g).getBounds();
        // The rectangle is moved up from the text baseline so it covers the drawn text for the
        // click test in mouseClicked.
        rect.setLocation(x, y - (int) rect.getHeight());

        g.setColor(new Color(0xF0F0F0));
        g.drawString(name, x, y);
        int l = x + fm.stringWidth(name);
        // The underline sits one pixel above the bottom of the descent.
        int h = y + fm.getDescent() - 1;
        g.drawLine(x, h, l, h);

        return rect;
    }

    private void endGame() {
        isPlaying = false;
        if (score > bestScore)
            bestScore = score;
    }

    public String getAppletInfo() {
        return ("Copyright (c) 2002 Jean Dupont \nhttp://www.gamesite.example");
    }

    private void goInterjeux() {
        try {
            getAppletContext().showDocument(new URL(
                    "http://www.gamesite.example/php/refout.php3?name=Spheres&url=" +
                    getDocumentBase()), "_blank");
        } catch (Exception e) {
        }
    }
    /**
     * Retourne la taille du groupe qui contient la sphère 'x, y'.
     * check garde la trace des sphères groupées.
     */

    private int groupSize(int x, int y, int type) {
        if ((x < 0) || (x >= bW) || (y < 0) || (y >= bH)) {
            return 0;
        }

        // A non-zero mark means the cell was already visited in this search, which stops the
        // recursion from looping. Mark 1 keeps other-coloured cells from being tested again.
        if (check[x][y] == 0) {
            if (board[x][y] == type) {
                check[x][y] = 2;

                // Recursion depth can reach the cell count, bW * bH = 80 here.
                return 1 + groupSize(x - 1, y, type) +
                       groupSize(x + 1, y, type) +
                       groupSize(x, y - 1, type) + groupSize(x, y + 1, type);
            } else {
                check[x][y] = 1;

                return 0;
            }
        }

        return 0;
    }

    public void init() {
        codeBase = getCodeBase();
        mediaTracker = new MediaTracker(this);

        //Internationalisation
        String[] defaultParameterValues = {"fr", "", null};
        String[] strParam = {
            this.getParameter("language"),
            this.getParameter("country"),
            this.getParameter("variant")};

        for (int i = 0; i < strParam.length; i++) {
            if (strParam[i] == null)
                strParam[i] = defaultParameterValues[i];
        }
        Locale locale;
        // The three-argument Locale is used only when a variant parameter is given. Missing
        // language and country fall back to fr and "".
        if (strParam[2] == null)
            locale = new Locale(strParam[0], strParam[1]);
        else
            locale = new Locale(strParam[0], strParam[1], strParam[2]);
        bundle = ResourceBundle.getBundle("Spheres", locale);

        requestFocus();
        // The back buffer is sized once here, so later resizes of the applet are not reflected in
        // it.
        bufImg = createImage(getWidth(), getHeight());
        bufG = bufImg.getGraphics();

        imgBackground = getImage(codeBase, getParameter("IMG_BACK"));
        mediaTracker.addImage(imgBackground, 0);

        imgTitle = getImage(codeBase, getParameter("IMG_TITLE"));
        mediaTracker.addImage(imgTitle, 0);

        bW = 10;
        bH = 8;

        offX = 0;
        offY = 72;

        imgSpheres = new Image[7];
        for (int i = 0; i < imgSpheres.length; i++) {
            imgSpheres[i] = getImage(codeBase, "sphere" + i + ".png");
            mediaTracker.addImage(imgSpheres[i], 1);
        }

        try {
            // The images must be fully loaded before their sizes are read below, because an
            // unloaded image reports -1 as its width and height.
            mediaTracker.waitForAll();
        } catch (InterruptedException ex1) {
            System.err.println("Error while loading images." + ex1);
        }

        // Every sphere image is laid out at the size of sphere0.
        sphW = imgSpheres[0].getWidth(this);
        sphH = imgSpheres[0].getHeight(this);

        recBoard = new Rectangle(offX, offY, sphW * bW, sphH * bH);

        xMenu = 24;
        yMenu = offY - 8;

        initGame();

        addKeyListener(this);
        addMouseListener(this);
        repaint();
    }

    private void initGame() {
        board = new byte[bW][bH];
        check = new byte[bW][bH];
        for (int i = 0; i < board.length; i++)
            for (int j = 0; j < board[i].length - 1; j++)
                board[i][j] = 0;
        // bestScore is reset only here, so it persists across new games within one session.
        bestScore = 0;
    }

    /**
     * Vérifie que le niveau a été complètement vidé
     * @return vrai si la dernière ligne de la grille est vide
     */

    private boolean isAllCleared() {
        // Only the bottom row is read, which is enough once compaction has dropped every sphere to
        // the floor.
        boolean cleared = true;

        for (int x = 1; x < bW; x++)
            if (board[x][bH - 1] != 0)
                cleared = false;
        return cleared;
    }

    /**
     * Vérifie s'il reste d'autres coups possibles.
     * @return vrai si deux sphères voisines sont de la même couleur
     */

    private boolean isMovePossible() {
        boolean found = false;

        for (int i = 0; i < board.length; i++)
            for (int j = 0; j < board[i].length - 1; j++)
                if (board[i][j] > 0 && board[i][j] == board[i][j + 1])
                    found = true;

        if (!found)
            for (int i = 0; i < board.length - 1; i++)
                for (int j = 0; j < board[i].length; j++)
                    if (board[i][j] > 0 && board[i][j] == board[i + 1][j])
                        found = true;

        return found;
    }

    /**
     * Vérifie qu'une sphère ainsi qu'un groupe d'au moins 2 sphères sont sélectionnés.
     * Utilise board, check (pour checkGroup)
     */

    private boolean isMoveValid(int x, int y) {
        //La sphère doit exister
        if (board[x][y] != 0)
            return (checkGroup(x, y) > 1);
        return false;
    }

    public void keyPressed(KeyEvent e) {
        // Only toggling help changes the picture, so every other key skips the repaint.
        boolean toPaint = true;

        if (isPlaying) {
            switch (e.getKeyCode()) {
            case KeyEvent.VK_H:
                isHelpShowing = !isHelpShowing;
                break;
            case KeyEvent.VK_S:
                isSoundOn = !isSoundOn;
                toPaint = false;
                break;
            default:
                toPaint = false;
            }
        } else {
            switch (e.getKeyCode()) {
            case KeyEvent.VK_G:
            case KeyEvent.VK_SPACE:
                newGame();
                toPaint = false;
                break;
            case KeyEvent.VK_H:
                isHelpShowing = !isHelpShowing;
                break;
            case KeyEvent.VK_S:
                isSoundOn = !isSoundOn;
                toPaint = false;
                break;
            default:
                toPaint = false;
            }
        }

        if (toPaint)
            repaint();
    }

    public void keyReleased(KeyEvent e) {
    }

    public void keyTyped(KeyEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
        if (linkInterjeux.contains(e.getPoint())) {
            goInterjeux();
        } else {
            if (isPlaying && recBoard.contains(e.getPoint())) {
                // recBoard spans exactly bW by bH cells from offX, offY, so these divisions give
                // indices from 0 to bW - 1 and from 0 to bH - 1.
                playMove((e.getX() - offX) / sphW, (e.getY() - offY) / sphH);
            }
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    private void newGame() {
        score = 0;
        // Starting at -1 lets nextLevel's increment land on level 0.
        level = -1;
        nextLevel();
        isPlaying = true;
        repaint();
    }

    /**
     * Passe au niveau suivant. Sauf si c'est le dernier niveau, auquel cas la partie s'arrête
     */

    private void nextLevel() {
        level++;

        // Past maxLevel the counter is stepped back, so the level shown after the last level stays
        // at maxLevel + 1.
        if (level <= maxLevel) {
            for (int i = 0; i < board.length; i++)
                for (int j = 0; j < board[i].length; j++)
                    board[i][j] = (byte) (rnd.nextInt(level / 2 + 3) + 1); //le +1 pour que board[i] soit != de 0
        } else {
            level--;
            endGame();
        }
    }

    public void paint(Graphics g) {
        update(g);
    }

    /**
     * Si 'x, y' est une sélection valide, supprime les sphères groupées de la sélection,
     * puis compacte la grille.
     * S'il ne reste aucun coup possible, passe au niveau suivant, avec un bonus si tout a été détruit.
     */

    private void playMove(int x, int y) {
        // isMoveValid fills check through checkGroup, and doMove removes exactly the cells marked
        // 2. The two calls must stay in this order with no other group search between them.
        if (isMoveValid(x, y)) {
            doMove(x, y);
            compactGroup();

            if (!isMovePossible()) {
                if (isAllCleared()) {
                    // Clearing a level is worth 500 per level number shown, for example 500 at
                    // level 0 and 4000 at level 7.
                    score += 500 * (level + 1);
                }
                nextLevel();
            }
        } else {
            doInvalidMove(x, y);
        }
    }

    public void showHelp(Graphics g) {
        int hW = Integer.parseInt(bundle.getString("HelpWidth"));
        int hH = Integer.parseInt(bundle.getString("HelpHeight"));
        int n = Integer.parseInt(bundle.getString("HelpLines"));

        Rectangle recBounds = getBounds();
        int offX = (recBounds.width - hW) / 2;
        // The help box is centred horizontally in the applet and vertically over the board area.
        int offY = ((bH * sphH) - hH) / 2 + this.offY;

        // The high byte of this ARGB value is alpha, making the box partly transparent.
        g.setColor(new Color(0xE052ADDE, true));
        g.fillRoundRect(offX, offY, hW, hH, 10, 10);

        g.setColor(new Color(0xF0FFFFFF, true));

        for (int i = 0; i < n; i++) {
            s = bundle.getString("HelpMsg" + i + ".str");
            g.drawString(s, offX + 10, offY + 16 + (i * 16));
        }
    }

    public void start() {
    }

    public void stop() {
    }

    public void update(Graphics g) {
        Rectangle recBounds = getBounds();
        bufG.clearRect(recBounds.x, recBounds.y, recBounds.width, recBounds.height);
        bufG.drawImage(imgBackground, 0, 0, this);
        bufG.drawImage(imgTitle, 0, 0, this);

        for (int x = 0; x < bW; x++)
            for (int y = 0; y < bH; y++)
                bufG.drawImage(imgSpheres[board[x][y]],
                               x * sphW + offX, y * sphH + offY, this);

        bufG.setColor(Color.black);

        s = bundle.getString("Score.str");
        bufG.drawString(s + score, xMenu, yMenu);

        s = bundle.getString("BestScore.str");
        bufG.drawString(s + bestScore, xMenu + 150, yMenu);

        s = bundle.getString("Level.str");
        bufG.drawString(s + (level + 1), xMenu + 300, yMenu);

        if (!isPlaying) {
            //Message pour commencer le jeu
            bufG.setColor(new Color(0xE0E0E0));
            s = bundle.getString("StartMsg.str");
            bufG.drawString(s, xMenu, recBounds.height - 8);

            //Grillage
            bufG.setColor(new Color(0xA0000000, true));
            bufG.fillRect(offX, offY, bW * sphW, bH * sphH);
        }
        if (isHelpShowing)
            showHelp(bufG);
        linkInterjeux = drawLink(bufG, "(c) www.gamesite.example",
                                 recBounds.width - 130, recBounds.height - 8);

        g.drawImage(bufImg, 0, 0, this);
    }
}
