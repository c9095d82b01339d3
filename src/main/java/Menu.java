/*
 * Shows the top-five score table and, when a new score qualifies, an eight-slot name entry on a
 * full-screen canvas whose layout and artwork come from StackGame. The scores live on the game as
 * two parallel lists, names and values, kept from best to worst. isHighScore tests a score against
 * them and enterScore switches the canvas into entry mode. Confirming the name inserts it, trims
 * the lists to five and rewrites the record store "B". Digit keys type letters multitap-style, and
 * up/down step through the letters of every key, both sharing the open-letter state. paint draws
 * the table while pendingScore is negative, otherwise the entry.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Pantalla de puntuaciones: la tabla de las cinco mejores y la entrada del nombre.
public final class Menu extends Canvas
{
    // =========================================================================
    // CONSTANTES
    // =========================================================================
    private static final int MAX_SCORES = 5;
    private static final int MAX_NAME = 8;

    // =========================================================================
    // DISPOSICION (la fija StackGame.createMenu)
    // =========================================================================
    public int top;
    /**
     * Top of the list area: the title rule is drawn just above it, and the table or score box
     * starts at listTop plus rowOffset.
     */
    public int listTop;
    public int columnOffset;
    public int rowOffset;
    public int promptX;
    public int promptY;
    public int promptWidth;
    public int promptColor;
    /**
     * Top of the row of name slots, shifted by rowOffset like the list.
     */
    private int entryTop;
    private final int x;
    private final int width;
    private final int height;
    /**
     * Gap left above each table row and once more below the last one.
     */
    private final int rowSpacing;

    private final String title;
    private final StackGame game;
    private final Font font;
    /**
     * Raw key codes of the soft keys, compared in keyPressed before any game action is asked for.
     */
    private final int softLeft;
    private final int softRight;

    // =========================================================================
    // ESTADO
    // =========================================================================
    // Puntuacion cuyo nombre se esta escribiendo; -1 muestra la tabla.
    private int pendingScore = -1;
    // Fila de la ultima puntuacion anotada, resaltada en la tabla.
    private int newRank = -1;
    /**
     * Name typed so far; new letters stop being added at MAX_NAME characters.
     */
    private final StringBuffer name = new StringBuffer();
    // La ultima letra sigue abierta: la misma tecla la cambia.
    private boolean editing;
    /**
     * Digit key of the open letter; cycleLetter sets it to -1, so the next digit press starts a
     * new letter even on the same key.
     */
    private int lastDigit = -1;

    public Menu(String title, StackGame game, Font font, int softLeft, int softRight, int rowSpacing, int x, int top, int width, int height)
    {
        // Full-screen mode gives the soft-key strip to the canvas, where paint draws the soft-key
        // labels itself.
        setFullScreenMode(true);
        this.title = title;
        this.game = game;
        this.font = font;
        this.softLeft = softLeft;
        this.softRight = softRight;
        this.rowSpacing = rowSpacing;
        this.x = x;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public void setListTop(int y)
    {
        listTop = y;
    }

    public void setEntryTop(int y)
    {
        entryTop = y;
    }

    public void show()
    {
        // Only asks for a repaint; making this canvas current is left to the caller.
        repaint();
    }

    // =========================================================================
    // PUNTUACIONES
    // =========================================================================
    public boolean isHighScore(int score)
    {
        // The last value is the fifth best only because storeScore keeps the list sorted. A table
        // with fewer than five entries takes any score; a full one needs strictly more than its
        // last, so a tie does not qualify. Example: against a fifth score of 1000, 1500 qualifies
        // and 1000 does not.
        int count = game.scoreValues.size();
        return count < MAX_SCORES || score > ((Integer) game.scoreValues.elementAt(count - 1)).intValue();
    }

    public void enterScore(int score)
    {
        // A non-negative pendingScore puts keyPressed and paint in entry mode; the name and the
        // open letter start afresh for each entry.
        pendingScore = score;
        name.setLength(0);
        editing = false;
    }

    // Coloca el nombre en su puesto (la ultima sale) y guarda la tabla en "B".
    private void storeScore()
    {
        // The scan passes every score greater than or equal to the new one, so a new score lands
        // below equal ones. Example: with 20000, 5000, 3000, 2000, 1000 and a new 1500 the rank is
        // 4, the insert makes six entries, and index 5, the old 1000, is dropped.
        int rank = 0;
        while (rank < game.scoreValues.size() && pendingScore <= ((Integer) game.scoreValues.elementAt(rank)).intValue())
        {
            rank++;
        }
        // Both lists get the same index so each name stays paired with its value.
        game.scoreNames.insertElementAt(name.toString(), rank);
        game.scoreValues.insertElementAt(new Integer(pendingScore), rank);
        if (game.scoreValues.size() > MAX_SCORES)
        {
            game.scoreNames.removeElementAt(MAX_SCORES);
            game.scoreValues.removeElementAt(MAX_SCORES);
        }
        newRank = rank;
        pendingScore = -1;
        RecordStore rs = null;
        try
        {
            // Deleting the store first leaves it holding exactly the current table in rank order;
            // a failure here, such as no store existing yet, is ignored.
            RecordStore.deleteRecordStore("B");
        }
        catch (Exception e)
        {
        }
        try
        {
            // A failure while writing is ignored; the in-memory table keeps the new entry either
            // way.
            rs = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < game.scoreValues.size(); i++)
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // One record per row: the name as length-prefixed modified UTF-8, then the score
                // as a four-byte int.
                dos.writeUTF((String) game.scoreNames.elementAt(i));
                dos.writeInt(((Integer) game.scoreValues.elementAt(i)).intValue());
                byte[] data = baos.toByteArray();
                rs.addRecord(data, 0, data.length);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    // Closed in finally so the store is released whether or not every record was
                    // written.
                    rs.closeRecordStore();
                }
                catch (Exception ignore)
                {
                }
            }
        }
    }

    // =========================================================================
    // TECLADO
    // =========================================================================
    protected void keyPressed(int k)
    {
        // Soft keys get no game action, so they can only match below through their key codes.
        int action = k == softLeft || k == softRight ? 0 : getGameAction(k);
        // Table mode: the left soft key or fire goes back, and other keys are ignored without a
        // repaint.
        if (pendingScore < 0)
        {
            if (k == softLeft || action == FIRE)
            {
                game.backToMenu();
            }
            return;
        }
        // Digits are tested before game actions, so on a handset where a digit key also maps to an
        // action, it still types a letter.
        if (k >= KEY_NUM0 && k <= KEY_NUM9)
        {
            typeDigit(k - KEY_NUM0);
        }
        else if (k == softRight || action == FIRE)
        {
            // An empty name cannot be confirmed.
            if (name.length() > 0)
            {
                storeScore();
            }
        }
        else if (k == softLeft || action == LEFT)
        {
            if (name.length() > 0)
            {
                name.setLength(name.length() - 1);
            }
            // Deleting closes the open letter, so the next press of the same digit starts a new
            // letter instead of changing the one before.
            editing = false;
        }
        else if (action == RIGHT)
        {
            // Closing the letter is what lets one key type two letters in a row.
            editing = false;
        }
        else if (action == UP || action == DOWN)
        {
            cycleLetter(action == UP ? 1 : -1);
        }
        // The repaint after storeScore is what brings up the updated table.
        repaint();
    }

    // Multitap: cada pulsacion de la misma tecla pasa a la siguiente letra de su grupo.
    private void typeDigit(int digit)
    {
        String letters = game.menuLabel(digit);
        int last = name.length() - 1;
        // A repeat of the open letter's key advances it through the group returned by menuLabel
        // and wraps: a fourth press on a three-letter group returns to its first letter. With a
        // full name, a repeat still cycles the last letter, but any other key adds nothing.
        if (editing && digit == lastDigit)
        {
            name.setCharAt(last, letters.charAt((letters.indexOf(name.charAt(last)) + 1) % letters.length()));
        }
        else if (last + 1 < MAX_NAME)
        {
            name.append(letters.charAt(0));
            editing = true;
            lastDigit = digit;
        }
    }

    // Arriba/abajo recorren todas las letras de las teclas 2 a 9, 0 y 1.
    private void cycleLetter(int step)
    {
        // Joins the groups of keys 2 to 9 and then 0 and 1; i % 10 turns 10 and 11 into 0 and 1.
        StringBuffer all = new StringBuffer();
        for (int i = 2; i < 12; i++)
        {
            all.append(game.menuLabel(i % 10));
        }
        int last = name.length() - 1;
        if (editing)
        {
            int n = all.length();
            // Adding n before the modulo keeps a step of -1 from index 0 positive, so down from
            // the first letter wraps to the last.
            name.setCharAt(last, all.charAt((all.toString().indexOf(name.charAt(last)) + step + n) % n));
        }
        else if (last + 1 < MAX_NAME)
        {
            // With no open letter, either direction opens one at the first letter.
            name.append(all.charAt(0));
            editing = true;
        }
        lastDigit = -1;
    }

    // =========================================================================
    // RENDERIZADO
    // =========================================================================
    protected void paint(Graphics g)
    {
        g.setFont(font);
        game.drawMenuBackground(g);
        int pad = game.menuCellPadding();
        // Each row or slot is the font height plus the padding above and below.
        int cell = font.getHeight() + 2 * pad;
        int left = x + columnOffset;
        g.drawString(title, x + width / 2, top + 1, Graphics.TOP | Graphics.HCENTER);
        // Filetes bajo el titulo y al pie del panel, de tantas lineas como dice StackGame.
        g.fillRect(x, listTop - 1 - game.menuTitleLines(), width, game.menuTitleLines());
        g.fillRect(x, top + height - game.menuFooterLines(), width, game.menuFooterLines());
        // Tabla: una fila por puntuacion, la ultima anotada resaltada.
        if (pendingScore < 0)
        {
            int rows = game.scoreValues.size();
            // One cell and one gap per row, plus a closing gap and two pixels: with a cell of 16,
            // spacing 2 and five rows, the frame is 5 * 18 + 2 + 2 = 94 high.
            game.drawPanelFrame(g, left, listTop + rowOffset, width, rows * (cell + rowSpacing) + rowSpacing + 2);
            for (int i = 0; i < rows; i++)
            {
                // Row i starts one pixel and one gap inside the frame, each next row cell +
                // rowSpacing lower, 18 pixels with the numbers above.
                int y = listTop + rowOffset + rowSpacing + 1 + i * (cell + rowSpacing);
                game.drawButton(g, left, y, width, cell, false, i == newRank);
                g.drawString(new StringBuffer().append(i + 1).append(". ").append(game.scoreNames.elementAt(i)).toString(), left + pad + 2, y + pad, Graphics.TOP | Graphics.LEFT);
                g.drawString(game.scoreValues.elementAt(i).toString(), left + width - pad - 2, y + pad, Graphics.TOP | Graphics.RIGHT);
            }
            game.drawLeftSoftKey(g, game.menuLabel(10));
            return;
        }
        // Entrada: la puntuacion, una casilla por letra del nombre y el aviso.
        game.drawPanelFrame(g, left, listTop + rowOffset, width, cell);
        g.drawString(String.valueOf(pendingScore), left + width / 2, listTop + rowOffset + pad, Graphics.TOP | Graphics.HCENTER);
        // Slots share the width equally and the remainder is split on both sides: a width of 150
        // gives slots of 18 with the row starting 3 pixels in.
        int slot = width / MAX_NAME;
        // The cursor marks the open letter, or else the next empty slot; with eight letters and
        // none open it is 8, past every slot, so no slot is marked.
        int cursor = editing ? name.length() - 1 : name.length();
        for (int i = 0; i < MAX_NAME; i++)
        {
            int sx = left + (width - slot * MAX_NAME) / 2 + i * slot;
            game.drawButton(g, sx, entryTop + rowOffset, slot, cell, i < name.length(), i == cursor);
            if (i < name.length())
            {
                g.drawChar(name.charAt(i), sx + slot / 2, entryTop + rowOffset + pad, Graphics.TOP | Graphics.HCENTER);
            }
        }
        g.setColor(promptColor);
        // The clip keeps the prompt within promptWidth and one text line.
        g.setClip(promptX, promptY, promptWidth, font.getHeight());
        g.drawString(game.menuLabel(11), promptX + promptWidth / 2, promptY, Graphics.TOP | Graphics.HCENTER);
        game.drawLeftSoftKey(g, game.menuLabel(10));
        game.drawRightSoftKey(g, game.menuLabel(12));
    }
}
