import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

public class PipeGame {

    /**
     * Each direction is a single bit, clockwise from up, so a cell's pipe mask fits in four bits
     * (0..15), one nibble of a save byte.
     */
    public static final int BITS_NONE = 0;
    public static final int BITS_LEFT = 8;
    public static final int BITS_UP = 1;
    public static final int BITS_RIGHT = 2;
    public static final int BITS_DOWN = 4;
    public static final int STATE_SOLVED = 1;

	/**
	 * Pair ids run from 1 to MAX_PAIRS and 0 means no pair, so arrays indexed by pair id need
	 * MAX_PAIRS + 1 entries.
	 */
	private static final int MAX_PAIRS = 7;
	private static final int UNDO_LEVELS = 2;

    /**
     * The largest board this array holds; rows and cols must not exceed 11.
     */
    public PipeCell[][] cells = new PipeCell[11][11];
    public int[] pairCols = new int[MAX_PAIRS * 2];
    public int[] pairRows = new int[MAX_PAIRS * 2];
    public int pairCount;

    /**
     * Indexed by pair id; index 0 is written when a trace starts from a cell with no pair.
     */
    private boolean[] pairConnected = new boolean[8];
    public int rows;
    public int cols;
    public int sizeClass;
    public int levelNumber;
    public int levelGroup;
    /**
     * The current level number of each of the five size groups. groupPending marks a group whose
     * level was solved, so the next advanceLevel moves it on.
     */
    public int[] groupLevels = new int[5];
    public boolean[] groupPending = new boolean[5];
    public int cursorRow;
    public int cursorCol;
    public boolean redraw;
    private int idleTicks;
    /**
     * When nonzero, reaching an endpoint ends lock mode.
     */
    public int hintMode = 1;

    // Whether cursor moves draw pipes instead of just moving the cursor
    public boolean lockMode;
    public boolean cursorMoved;
    public boolean solved;
    public boolean generating;
    private int pendingBits;
    private int pivotRow;
    private int pivotCol;

    /**
     * Set to -1 by every cursor move, to 0 when a move connects a pair, and to STATE_SOLVED once
     * all pairs are connected.
     */
    public int gameState;
    /**
     * Ring buffer of board snapshots. undoIndex is the next slot to write and undoCount is how
     * many slots are valid, at most UNDO_LEVELS.
     */
    private UndoSlot[] undoSlots = new UndoSlot[UNDO_LEVELS];
    private int undoCount;
    private int undoIndex;
    private boolean undoEnabled;
    /**
     * Cumulative start index of each size group in levelCodes. Group i uses codes levelBounds[i]
     * to levelBounds[i+1]-1, and each code serves four level numbers, so group 1 spans levels
     * 144..375.
     */
    private static final int[] levelBounds = {0,36,94,156,210,250};
    /**
     * Each code holds width, height and pair count as one character each, then an x and a y
     * character per endpoint, two endpoints per pair. All characters are read by charToDigit.
     */
    private static final String[] levelCodes = {
        "643003210022142", "643003010411142", "643003110322153", "643004251123252",
        "643304241231153", "643502231234203", "643104330224112", "643003201312153", "643403201422153",
        "643104250122253", "643102320423011", "643204341221253", "643003211532113", "643105350114203",
        "643401341221242", "643003201312153", "643003231135112", "643004250112103", "643005251123253",
        "643402350221242", "643113221413152", "643004240122123", "643003101412153", "643002250123103",
        "643203211534103", "643502111534113", "643003212532242", "643004250123213", "643401150123103",
        "643004211533203", "643003211431242", "643003141331243", "643501131035112", "643303240031142",
        "643410251224203", "643003111434103", "7543034602111535113", "7542033413461132253",
        "7540012406421525113", "7543024114203433304", "7542063403360226143", "75520231133314241530334",
        "7541132215131644113", "753024412034213", "75500141043205160123153", "7543022112321333153",
        "75500121103514352240464", "7540043514412643204", "7540042225321641133", "7546042115231235103",
        "7542013113351036334", "7543004113451135314", "7541013113331434203", "7540041112431445112",
        "7540042213361136234", "7541151211332645204", "7540032406451041252", "7543032400311534213",
        "75530136031115351230334", "7540032514412642234", "7540034214231131244", "7540052103160211364",
        "753005010433164", "7546041116422035213", "7542004216351223253", "7541154216431245143",
        "7541133214241532254", "753313411445112", "7541162310451231264", "7540032604251221252",
        "7541133225232645334", "7540063605351123204", "7541142311241145104", "7540022500421511242",
        "7540043402221044223", "753114231644132", "7544011512412644363", "7540012215341645113",
        "7543004114221133253", "7541143311451124264", "7541042602322645244", "7541151213331545204",
        "7541151416412533204", "7542032115351136304", "7541163210431225132", "7543032513312645304",
        "7540033516412632304", "753304211514122", "7541151315341641243", "7542023404222645213",
        "7543064114241133204", "7541142211441532234", "7544042116451141254", "7546021115341525122",
        "8643125612322053335", "8641164214331055204", "86511334164226552134314", "8640061402321745164",
        "86521143144413451645215", "86511713124514512526305", "863007010140242", "86530541171516433734314",
        "8642064113552140354", "8644044215461021464", "86540521134416432244203", "86500531113215241631464",
        "86540751154313432625203", "8641145312451051252", "86570025155126332645314", "86540321142611452451364",
        "86500447063216451353214", "8641143611432756223", "86511642114416132355304", "8645042701411527153",
        "86530431163610242143364", "8640052411251245305", "8644022215331615205", "86500722173415442345223",
        "8640061411222756223", "86530521153611442641305", "86510431134311352646314", "8645034611422734204",
        "8640044704542051354", "86511342154312541745123", "86511242164615332627243", "8641154314552246405",
        "86511615122507543646314", "86511343164612332445273", "86511512161317543146335",
        "86500243053403421516114", "86540542133026252145374", "86510635052312412152265", "8640014204201611305",
        "86511633175614362332405", "86570241164217232624304", "86511633171427552234305",
        "86511642114514502437253", "86540231161311252146244", "8640075702321256245", "8640064015321355214",
        "86511644114614522034475", "86540751143611412426223", "8645013015322645225", "8640053213441045112",
        "86500143024116151647234", "86530146112225442756204", "8643164414461557223", "8640023703321620253",
        "8642022324452051345", "8647022014261135304", "86501422174611453247344", "86500712164415351333214",
        "8644042116321416122", "8643044116461026314", "86530537054113461133215", "8640034317461442373",
        "97540061175127343655314", "97560141124711232746466", "97580035115326233645236",
        "97551157122523672555314", "97500741145618471244375", "97511754115230633835325",
        "97530621155127264368415", "97550541164413671151335", "97511644153712452332336",
        "976003111367115634535651325", "97500622165618682143306", "97511646115711432623336",
        "97571332275430663351445", "97511344175526562153364", "97540741182611571457536",
        "97530631164413551152225", "97540215023117431627124", "976405511526112711562133476",
        "97500154072218471648234", "97550753156712533835306", "97511412164314652066214",
        "97580225125710672235314", "976116121534115130683548435", "97500411174711232157386",
        "976005480415135126322251575", "97500511154718553158325", "97511713265428662036324",
        "976305321145115617562552346", "97530555075513671221565", "976201250151162225642756314",
        "97511714143228453068334", "9740053511412562236", "97500641052814562153385", "97500324175517671127215",
        "97511433186610671526405", "97530431175711533657336", "97500524124711263351575",
        "97550542175318471335274", "976803211342233526472531444", "97550345155022512532206",
        "97570151172714203645484", "97511554165622443665376", "976703511632164417271151306",
        "97501621161516522866324", "97550457103025322833315", "97500548065822333867406",
        "97530251155223542566203", "97511443125126242765305", "976116241645175124532356306",
        "97500527123127562152456", "97540442156533463247546", "97520711146720363156436",
        "976301511655103712383464475", "97530538054113461047233", "b8510751266139663777316",
        "b86606311469144529614652577", "b86117641569125225572859335", "b86108241141297833795571666",
        "b86119551159112935614761696", "b8600166096a035415692768497", "b86505511569225228582664384",
        "b86307311949132522613965406", "b8560441134419491433307", "b874114917602652235520782667415",
        "b8542a65216724482536436", "b860023114582a5139593a73507", "b840082a0338112a152",
        "b86004341461296429323567304", "b86304470369164825343968425", "b86309311966194821463551565",
        "b86702511859114326413944495", "b87304440a411255176611681959196", "b86225482644383533763764416",
        "b876085a01131759156622503452316", "b86307411764193229682462566", "b86119291124285139593251496",
        "b8660749144227332966284a334", "b871175211631145196617471469165", "b86105312578166148464071585",
        "b8510859122422433054416", "b86a024511471762283731682a7", "b86316641038286921694551596",
        "b8511962164911652378304", "b870082413561229112736715478507", "b8560257015115613856407",
        "b86119251916185724703664426", "b8630741196812652372457a485", "b860076a07481a7125362866607",
        "b851164529662a7821454a6", "b874003112531124185718643671446", "b86005570723273421663961393",
        "b86306511555196821673975485", "b876043511491242296831654953567", "b86416561157196226682472375"
    };
    /**
     * Shared by all instances and read only in loadLevel, so a change takes effect from the next
     * level load.
     */
    private static boolean mirrored = false;

    /**
     * Creates new PipeGame.
     * 
     * @param savedLevels
     *            array of previously reached levels
     */
    public PipeGame(int[] savedLevels) {
        // Store the saved levels, if any.
        if (savedLevels != null) {
            // The array is kept by reference and must have at least five entries.
            groupLevels = savedLevels;
        }

        Random random = new Random();

        // Fill in the indexes for any missing saved levels.
        for (int i = 0; i < 5; i++) {
            // A stored 0 counts as missing, so it is replaced by a random level of the group. For
            // group 0 this is 0 + r % 144, which gives 0..143.
            if (groupLevels[i] == 0) {
                groupLevels[i] = 4 * levelBounds[i]
                        + Math.abs(random.nextInt())
                        % (4 * (levelBounds[i + 1] - levelBounds[i]));
            }
        }

        // Instantiate the cell matrix.
        for (int y = 0; y < 11; y++) {
            for (int x = 0; x < 11; x++) {
                cells[y][x] = new PipeCell();
            }
        }

        // Instantiate the undo storage.
        for (int i = 0; i < UNDO_LEVELS; i++) {
            undoSlots[i] = new UndoSlot();
        }
    }

    /**
     * Called periodically to toggle the cursor blink state. After a cursor
     * move a few ticks are skipped before blinking resumes.
     * 
     * @return <strong>true</strong> if blinking would require repainting
     *         cursor's cell
     */
    public boolean tickBlink() {
        if (solved) {
            return false;
        }
        // setCursor sets idleTicks to 2, so the first tick after a move only counts down to 1.
        // After that idleTicks alternates between 0 and 1, and every tick asks for a repaint.
        if (idleTicks > 1) {
            // Keep the cursor steady for a while after a move
            --idleTicks;
            return false;
        } else {
            idleTicks ^= 1;
        }
        // redraw is true in the phase where idleTicks is 1.
        return requestRedraw(idleTicks == 1);
    }

    /**
     * Extends, retracts or reroutes the pipe from the cursor cell one step in
     * the given direction, and sets pipe bits accordingly. If the action
     * cannot be made, the state is not modified.
     * 
     * @param direction
     *            the either one of BITS_DOWN, BITS_UP, BITS_LEFT, BITS_RIGHT
     *            constants
     * @return <strong>true</strong> if the requested action was done
     */
    private boolean applyDirection(int direction) {
        if (direction == BITS_NONE) {
            return false;
        }

        // Obtain all we need by certain references

        PipeCell currentCell = cells[cursorRow][cursorCol];
        int cellBits = currentCell.pipeBits;
        int cellPair = currentCell.pairId;
        boolean cellEndpoint = currentCell.endpoint;

        // No bounds check is made here; moveCursor calls this only after checking that the target
        // lies on the board.
        int nr = stepRow(cursorRow, direction);
        int nc = stepCol(cursorCol, direction);

        PipeCell nextCell = cells[nr][nc];
        int nextBits = nextCell.pipeBits;
        int nextPair = nextCell.pairId;
        boolean nextEndpoint = nextCell.endpoint;

        /*
         * Refuse to step onto an endpoint when the current cell belongs to a
         * different pair.
         */

        boolean reachesEndpoint = false;

        // An endpoint may be entered from a cell with no pair or with the same pair.
        // reachesEndpoint later ends lock mode.
        if (nextEndpoint) {
            if (cellPair == BITS_NONE || cellPair == nextPair) {
                reachesEndpoint = true;
            } else {
                return false;
            }
        }

        // Save undo information

        int backDirection = mirrorDirection(direction);

        boolean deletePipes = false;
        // The snapshot is taken after the refusal above, so a refused move leaves the undo ring
        // untouched. It holds the board as it was before any change.
        pushUndo(direction);

        // Apply the new state if does not conflict

        if (direction == cellBits && !cellEndpoint) {
            // Unapply the same direction
            cellBits = BITS_NONE;
            // Retracting: the next cell loses its bit pointing back here. nextEndpoint is cleared
            // so that no completion check runs.
            nextBits &= ~backDirection;
            nextEndpoint = false;
        } else {
            int currentBits = cellBits;
            int keptPair = 0;

            boolean mustCut = false;
            int tempPair = cellPair;

            // A cell with one pipe or none may grow a second pipe. An endpoint instead drops its
            // old pipe and falls through to the reroute below, keeping a single pipe.
            switch (cellBits) {
                case BITS_LEFT:
                case BITS_UP:
                case BITS_RIGHT:
                case BITS_DOWN:
                case BITS_NONE:
                    if (!cellEndpoint) {
                        cellBits |= direction;
                        break;
                    }
                    // An endpoint keeps its pair and restarts its pipe
                    keptPair = cellPair;
                    pendingBits = BITS_NONE;
                    currentBits = BITS_NONE;
                // Deliberate fall-through from the endpoint case. A cell with two pipes either
                // already points this way, or its other pipes are cut from the neighbours and
                // replaced by direction plus pendingBits.
                default:
                    if ((currentBits & direction) != BITS_NONE) {
                        // The move follows a segment already drawn, so the merge below is skipped
                        // and neither cell's bits change.
                        mustCut = true;
                    } else {
                        int newBits = direction | pendingBits;
                        int deleteBits = cellBits & ~pendingBits;
                        propagateBits(cursorRow, cursorCol, deleteBits);
                        deletePipes = true;
                        // The rerouted cell takes keptPair: the endpoint's own pair, or none for
                        // an ordinary cell until it is retraced.
                        cellPair = keptPair;
                        cellBits = newBits;
                    }
                break;
            }

            if (!mustCut) {
                /*
                 * Merge the next cell bits. If it is empty, take the current
                 * pair. On pair switching, the current cell will be traced.
                 */

                boolean doCut = nextEndpoint;
                // Any bit already pointing back here is dropped and added again at the end, so the
                // remaining bits are the next cell's other pipes.
                nextBits &= ~backDirection;

                check: {
                    switch (nextBits) {
                    case BITS_NONE:
                        break check;
                    case BITS_LEFT:
                    case BITS_UP:
                    case BITS_RIGHT:
                    case BITS_DOWN:
                        // A single stub on a non-endpoint cell: trace where it leads to decide
                        // between joining and cutting.
                        if (!nextEndpoint) {
                            // Test if the cut is needed
                            tracePath(nr, nc, nextBits, false);
                            // A pipe that loops back into the current cell is cut.
                            if (pivotCol == cursorCol && pivotRow == cursorRow) {
                                // The pipe leads back to the current cell
                                break;
                            }
                            if (nextPair == tempPair) {
                                if (nextPair != BITS_NONE) {
                                    // When both sides have the same nonzero pair, joining may
                                    // complete the pipe, so the completion check below runs.
                                    nextEndpoint = true;
                                }
                            } else {
                                // When two different pairs meet, the next cell's pipe is cut.
                                // Otherwise the side without a pair takes the other side's pair
                                // and the joined pipe is retraced.
                                if (nextPair != BITS_NONE && tempPair != BITS_NONE) {
                                    break;
                                }
                                if (nextPair != BITS_NONE) {
                                    cellPair = nextPair;
                                }
                                deletePipes = true;
                            }
                        }
                        // Endpoints also leave here. doCut is already true for them, so an
                        // endpoint entered from a new side loses its old stub.
                        break check;
                    default:
                        break;
                    }
                    // Reached for a cell in the middle of a pipe, for a loop, or for a clash of
                    // pairs. A pipe of the same pair also clears the current pair, so retracing
                    // assigns it afresh.
                    doCut = true;
                    if (nextPair == tempPair) {
                        cellPair = BITS_NONE;
                        deletePipes = true;
                    }
                }

                if (doCut) {
                    // The matching bits are removed from the next cell's neighbours before the
                    // next cell is emptied.
                    propagateBits(nr, nc, nextBits);
                    nextBits = BITS_NONE;
                }
                nextBits |= backDirection;
            }
        }

        // Apply the changes

        currentCell.setPipeBits(cellBits);
        nextCell.setPipeBits(nextBits);
        // assignPair returns the pair actually kept, which differs from cellPair when the next
        // cell is an endpoint.
        int assignedPair = nextCell.assignPair(cellPair);

        if (!nextEndpoint && !deletePipes) {
            // A retracted cell without pipes ends up with no pair.
            currentCell.assignPair(cellBits != BITS_NONE ? assignedPair : BITS_NONE);
        } else {
            // Trace from the next cell back through the current one
            tracePath(nr, nc, backDirection, true);

            if (nextEndpoint) {
                // This is true only when both ends of the pipe are endpoints. The count of
                // connected pairs then decides whether the board is solved.
                if (traceAll(pivotRow, pivotCol, true)) {
                    gameState = 0;

                    int pairsTraced = 0;
                    for (int i = 0; i < pairCount; i++) {
                        // Pair ids start at 1, hence i + 1.
                        if (pairConnected[i + 1]) {
                            pairsTraced++;
                        }
                    }
                    if (pairsTraced == pairCount) {
                        markSolved();
                    }
                }
            } else {
                traceAll(pivotRow, pivotCol, true);
            }
        }

        // With hints on, reaching an endpoint ends drawing, so the next move only moves the
        // cursor.
        if (reachesEndpoint && hintMode != 0) {
            lockMode = false;
        }
        return true;
    }

    /**
     * Transforms bitmask to X coordinate of the next cell.
     * 
     * @param x
     *            the current X coordinate
     * @param direction
     *            the bitmask of a direction to make a step on cells field
     * @return transformed X coordinate of the next cell
     */
    private int stepCol(int x, int direction) {
        // Right is checked before left. A mask holding both a horizontal and a vertical bit
        // changes both coordinates.
        if ((direction & BITS_RIGHT) != 0) {
            return x + 1;
        } else if ((direction & BITS_LEFT) != 0) {
            return x - 1;
        }
        return x;
    }

    /**
     * Transforms bitmask to Y coordinate of the next cell.
     * 
     * @param y
     *            the current Y coordinate
     * @param direction
     *            the bitmask of a direction to make a step on cells field
     * @return transformed Y coordinate of the next cell
     */
    private int stepRow(int y, int direction) {
        // Up is checked before down, as right is before left in stepCol.
        if ((direction & BITS_UP) != 0) {
            return y - 1;
        } else if ((direction & BITS_DOWN) != 0) {
            return y + 1;
        }
        return y;
    }

    /**
     * Removes selected direction bits from the coordinated cell and reverts its
     * tracing status.
     * 
     * @param row
     *            row of the cell to delete bits from
     * @param col
     *            column of the cell to delete bits from
     * @param nextBits
     *            bitmask of bits to clear
     */
    private void clearBits(int row, int col, int nextBits) {
        PipeCell nextCell = cells[row][col];
        // Only the given bits are cleared; the cell's other pipes stay.
        int nextNewBits = nextCell.pipeBits & ~nextBits;
        nextCell.setPipeBits(nextNewBits);
        // The cell loses its pair unless it is an endpoint. The two traces then reassign pairs:
        // first from this cell to the far end of its remaining pipe, then from that far end back,
        // so an endpoint there passes its pair to the whole fragment.
        nextCell.assignPair(0);
        traceAll(row, col, true);
        traceAll(pivotRow, pivotCol, true);
    }

    /**
     * Clears the undo stack.
     */
    private void resetUndo() {
        pendingBits = BITS_NONE;
        undoIndex = 0;
        undoCount = 0;
        undoEnabled = false;
    }

    /**
     * Removes the matching opposite bits from the neighbours in the masked
     * directions.
     * 
     * @param row
     *            row of the start cell
     * @param col
     *            column of the start cell
     * @param nextBits
     *            bitmask of cleared bits
     */
    private void propagateBits(int row, int col, int nextBits) {
        // Consider separately all the four directions

        if ((nextBits & BITS_UP) != 0) {
            // Each neighbour loses its bit pointing back to the start cell. The start cell's own
            // bits are left for the caller to overwrite.
            clearBits(row - 1, col, BITS_DOWN);
        }
        if ((nextBits & BITS_RIGHT) != 0) {
            clearBits(row, col + 1, BITS_LEFT);
        }
        if ((nextBits & BITS_DOWN) != 0) {
            clearBits(row + 1, col, BITS_UP);
        }
        if ((nextBits & BITS_LEFT) != 0) {
            clearBits(row, col - 1, BITS_RIGHT);
        }
    }

    private void markSolved() {
        // Levels started through beginLevel set generating, so solving them does not advance the
        // group's saved level.
        if (!generating) {
            groupPending[levelGroup] = true;
        }
        gameState = STATE_SOLVED;
        solved = true;
        requestRedraw(false);
    }

    /**
     * Follows the pipe from the coordinated cell along the masked bits and
     * determines whether it connects both endpoints of the same pair. The last
     * visited cell is left in pivotRow and pivotCol.
     * 
     * @param row
     *            Y coordinate of the cell to start tracing from
     * @param col
     *            X coordinate of the cell to start tracing from
     * @param direction
     *            the bitmask of direction bits to trace
     * @param trace
     *            flag to assign the start cell's pair to the traced cells
     * @return <strong>true</strong> if the tracing will connect tube ends
     */
    private boolean tracePath(int row, int col, int direction, boolean trace) {
        PipeCell currentCell = cells[row][col];
        int bits = currentCell.pipeBits & direction;
        int pair = currentCell.pairId;
        boolean endpoint = currentCell.endpoint;

        pivotCol = col;
        pivotRow = row;
        // A pair's connection flag is recomputed by every trace started from one of its cells;
        // pair 0 uses index 0.
        pairConnected[pair] = false;

        if (bits != 0) {
            for (;;) {
                pivotCol = stepCol(pivotCol, bits);
                pivotRow = stepRow(pivotRow, bits);

                PipeCell nextCell = cells[pivotRow][pivotCol];
                // Endpoints keep their own pair because assignPair ignores them.
                if (trace) {
                    nextCell.assignPair(pair);
                }
                int nextBits = nextCell.pipeBits;

                // A cell with only one pipe ends the path.
                switch (nextBits) {
                case BITS_LEFT:
                case BITS_UP:
                case BITS_RIGHT:
                case BITS_DOWN:
                    break;
                default:
                    // Continue along the bits other than the way we came in
                    bits = nextBits & ~mirrorDirection(bits);
                    if (bits != BITS_NONE) {
                        continue;
                    }
                    break;
                }

                // The pipe ends in this cell

                if (pair != BITS_NONE && endpoint && nextCell.endpoint) {
                    pairConnected[pair] = true;
                    return true;
                }

                break;
            }
        }

        // This is also false when the start cell has none of the masked bits; the pivot then stays
        // on the start cell.
        return false;
    }

    /**
     * Traces the pipe from the coordinated cell in all directions.
     * 
     * @param row
     *            Y coordinate of the cell to start tracing from
     * @param col
     *            X coordinate of the cell to start tracing from
     * @param trace
     *            flag to assign the start cell's pair to the traced cells
     * @return <strong>true</strong> if the tube will be completed
     */
    private boolean traceAll(int row, int col, boolean trace) {
        return tracePath(row, col, BITS_LEFT | BITS_UP | BITS_RIGHT | BITS_DOWN,
                trace);
    }

    /**
     * Restores the level from the saved level data.
     * 
     * @param bytes
     *            the save data
     * @return <strong>true</strong> if the data was loaded, otherwise
     *         <strong>false</strong>
     */
    public boolean loadBytes(byte[] bytes) {
        if (bytes == null) {
            return false;
        }

        return readState(new ByteArrayInputStream(bytes));
    }

    /**
     * Get the bitmask of the opposite direction.
     * 
     * @param direction
     *            the bitmask
     * @return the bitmask of the opposite direction
     */
    public int mirrorDirection(int direction) {
        // For example, UP (1) gives DOWN (4), UP|RIGHT (3) gives DOWN|LEFT (12), and BITS_NONE
        // stays BITS_NONE.
        if ((direction & (BITS_UP | BITS_DOWN)) != 0) {
            direction ^= (BITS_UP | BITS_DOWN);
        }

        if ((direction & (BITS_LEFT | BITS_RIGHT)) != 0) {
            direction ^= (BITS_LEFT | BITS_RIGHT);
        }

        return direction;
    }

    /**
     * Restores the latest saved state from the undo stack if it matches the
     * given direction.
     * 
     * @param direction
     *            the direction of the move being made
     * @return <strong>true</strong> if action has been undone
     */
    private boolean popUndo(int direction) {
        if (undoCount > 0) {
            // undoIndex points just past the newest snapshot; when it is 0, the newest snapshot is
            // in the last slot.
            int undoBase = (undoIndex != 0) ? undoIndex : UNDO_LEVELS;
            // Only a move opposite to the saved move restores it. Any other direction leaves the
            // ring unchanged.
            if (undoSlots[--undoBase].restore(direction)) {
                undoIndex = undoBase;
                --undoCount;
                return true;
            }
        }
        return false;
    }

    /**
     * Loads decoded level from the base. Each base level is used for four
     * level numbers; the variant selects a mask that may flip X or Y
     * coordinates and swap pairs of tubes.
     * 
     * @param levelNumber
     *            number of level
     */
    public void loadLevel(int levelNumber) {
        // Determine the difficulty level

        int sizeClass = 0;
        // The group is found by code index, which is levelNumber / 4.
        int baseIndex = levelNumber / 4;

        while (sizeClass < levelBounds.length - 1
                && baseIndex >= levelBounds[sizeClass + 1]) {
            sizeClass++;
        }

        // A level past the last group falls back to level 0.
        if (sizeClass >= levelBounds.length - 1) {
            sizeClass = 0;
            levelNumber = 0;
        }

        this.levelNumber = levelNumber;
        this.sizeClass = sizeClass;
        int offset = levelNumber - 4 * levelBounds[sizeClass];
        int groupSize = levelBounds[sizeClass + 1] - levelBounds[sizeClass];

        // Determine the right code and the mask (0..3)

        int mask = offset / groupSize;
        String levelCode = levelCodes[levelBounds[sizeClass] + offset % groupSize];

        // Get the grid size common for all the applied masks
        int width = charToDigit(levelCode.charAt(0));
        int height = charToDigit(levelCode.charAt(1));
        int pairs = charToDigit(levelCode.charAt(2));

        // Mirrored boards are turned a quarter: x becomes the row and the column is height - y -
        // 1, so width and height swap.
        if (mirrored) {
            cols = height;
            rows = width;
        } else {
            cols = width;
            rows = height;
        }

        pairCount = pairs;

        // Parse the endpoint coordinates that follow the header

        int pos = 3;

        int count = pairs * 2;
        for (int index = 0; index < count; index++) {
            int value = charToDigit(levelCode.charAt(pos++));
            // Mask bit 1 flips x across the width and bit 2 flips y across the height, both before
            // mirroring.
            if ((mask & 1) != 0) {
                value = width - value - 1;
            }
            if (mirrored) {
                pairRows[index] = value;
            } else {
                pairCols[index] = value;
            }

            value = charToDigit(levelCode.charAt(pos++));
            if ((mask & 2) != 0) {
                value = height - value - 1;
            }
            if (mirrored) {
                pairCols[index] = height - value - 1;
            } else {
                pairRows[index] = value;
            }
        }

        int half = count / 2;

        // Reordering pairs changes which pair id each pair of endpoints gets in resetBoard.
        switch (mask) {
            case 1:    // Swap adjacent pairs
                for (int i = 0; i < half - 1; i += 2) {
                    swapEndpoints(i, i + 1);
                }
                break;
            case 2:    // Swap the first half with the second half
                {
                    // For an even count this swaps the halves; with four pairs it swaps 0<->2 and
                    // 1<->3. For an odd count the middle pair also moves.
                    int half2 = half / 2;
                    int half1 = half2 + (half & 1);
                    for (int i = 0; i < half1; i++) {
                        swapEndpoints(i, half2 + i);
                    }
                }
                break;
            case 3:    // Reverse the order of pairs
                for (int i = 0; i < half / 2; i++) {
                    swapEndpoints(i, half - i - 1);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Loads the given level and resets the board.
     * 
     * @param level
     *            the level number to load
     */
    public void beginLevel(int level) {
        // generating stays set, so solving this level does not mark its group pending.
        generating = true;
        loadLevel(level);
        // The group follows the level actually loaded, which is 0 when the number was out of
        // range.
        levelGroup = sizeClass;
        resetBoard();
    }

    /**
     * Loads the saved level of the given group, advancing to the next level
     * if the previous one was solved or if requested.
     * 
     * @param group the level group
     * @param advanceLevel indicates that we are going to advance to next level
     * @return the new level
     */
    public int advanceLevel(int group, boolean advanceLevel) {
        levelGroup = group;
        levelNumber = groupLevels[levelGroup];

        // A solved previous level or an explicit request moves one level ahead.
        if (groupPending[levelGroup] || advanceLevel) {
            levelNumber++;
        }
        
        // Don't go outside the boundary of current level group
        levelNumber = clampToGroup(levelNumber, levelGroup);
        // The clamped number is stored back, so the group resumes here next time. For example, in
        // group 0 level 143 + 1 wraps to 0.
        groupLevels[levelGroup] = levelNumber;
        groupPending[levelGroup] = false;
        generating = false;
        loadLevel(levelNumber);
        resetBoard();
        
        return levelNumber;
    }

    /**
     * Clamp level number to the boundary of the current level group.
     * 
     * @param level the level number to clamp
     * @param sizeClass current level group
     * @return if level is out of the current level group boundary, the smallest
     *  level number from this level group, unchanged level otherwise 
     */
    public static int clampToGroup(int level, int sizeClass) {
        // For example, with sizeClass 1, min is 144 and max is 376, so both 376 and 100 give 144.
        int min = 4 * levelBounds[sizeClass];
        int max = 4 * levelBounds[sizeClass + 1];

        if (level < min || level >= max) {
            level = min;
        }

        return level;
    }

    /**
     * Restores the level from the saved level data.
     * 
     * @param stream
     *            the save data stream
     * @return <strong>true</strong> if the data was loaded
     */
    public boolean readState(ByteArrayInputStream stream) {
        if (stream == null) {
            return false;
        }

        // The layout is the one writeState produces. rows and cols come from the level currently
        // loaded, so the matching level must be loaded first. Endpoint flags come from the board,
        // not the stream.
        int nextByte = stream.read();
        if (nextByte < 0) {
            return false;
        }

        // Cursor position
        cursorRow = nextByte >> 4;
        cursorCol = nextByte & 0x0F;

        // Pending bits and lock mode
        nextByte = stream.read();
        // A short stream returns false with the fields read so far already applied.
        if (nextByte < 0) {
            return false;
        }

        pendingBits = nextByte >> 4;
        lockMode = (nextByte & 0x01) != 0;

        // Restore by-cell data (pipe bits and pair)
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                nextByte = stream.read();
                if (nextByte < 0) {
                    return false;
                }

                // The fields are set directly, so no dirty flags are raised here.
                cells[y][x].pipeBits = nextByte >> 4;
                cells[y][x].pairId = nextByte & 0x0F;
            }
        }

        // Recompute which pairs are connected
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                if (cells[y][x].endpoint) {
                    // This traces without assigning pairs: only pairConnected is rebuilt, and the
                    // stored pair ids stay as read.
                    traceAll(y, x, false);
                }
            }
        }
        return true;
    }

    /**
     * Moves the game cursor in the specified direction. In lock mode the move
     * either undoes the previous step or draws the pipe along.
     * 
     * @param direction
     *            the direction
     * @return <strong>true</strong> if the cursor moved.
     */
    public boolean moveCursor(int direction) {
        int x = cursorCol;
        int y = cursorRow;

        // Only single direction constants are accepted. Anything else, or a step off the board,
        // returns false without change.
        switch (direction) {
            case BITS_UP:
                if (--y < 0) {
                    return false;
                }
                break;
            case BITS_RIGHT:
                if (++x >= cols) {
                    return false;
                }
                break;
            case BITS_DOWN:
                if (++y >= rows) {
                    return false;
                }
                break;
            case BITS_LEFT:
                if (--x < 0) {
                    return false;
                }
                break;
            default:
                return false;
        }

        gameState = -1;

        if (lockMode) {
            // A move against the last drawn step restores that snapshot, cursor position included,
            // so setCursor is skipped.
            if (popUndo(direction)) {
                return true;
            }

            if (applyDirection(direction)) {
                cursorMoved = true;
            } else {
                return false;
            }
        } else {
            // Plain cursor moves discard the undo history.
            resetUndo();
        }

        setCursor(y, x);
        return true;
    }

    /**
     * Resets the board for the loaded level: clears all pipes and places the
     * endpoints.
     */
    public void resetBoard() {
        resetUndo();

        // Clear all cells
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                cells[y][x].reset();
            }
        }

        // Place the endpoints of each pair
        int curCell = 0;

        // Endpoints are read as two entries per pair. Pairs are numbered from 1 because 0 means no
        // pair, and pairs beyond MAX_PAIRS are ignored.
        for (int pair = 0; pair < pairCount && pair < MAX_PAIRS; pair++) {
            pairConnected[pair + 1] = false;

            int y1 = pairRows[curCell];
            int x1 = pairCols[curCell++];
            cells[y1][x1].setEndpoint(pair + 1);

            int y2 = pairRows[curCell];
            int x2 = pairCols[curCell++];
            cells[y2][x2].setEndpoint(pair + 1);
        }

        // Reset cursor movement mode and put the cursor to the origin
        lockMode = false;
        cursorMoved = false;
        solved = false;

        // The cursor fields are set first, so setCursor marks cell (0, 0) as dirty rather than the
        // old position.
        cursorRow = 0;
        cursorCol = 0;
        setCursor(0, 0);
    }

    /**
     * Writes level state into a byte array output stream: one byte with the
     * cursor position, one byte with the pending bits and lock mode, then one
     * byte per cell with its pipe bits and pair.
     * 
     * @param stream the output stream to save game state, or null
     * @return the output stream with current level data; a new stream when
     *  the given one is null
     */
    public ByteArrayOutputStream writeState(ByteArrayOutputStream stream) {
        if (stream == null) {
            stream = new ByteArrayOutputStream();
        }

        // Nibble packing: cursor row 3 and column 5 give 0x35, and a cell with UP|RIGHT (3) in
        // pair 2 gives 0x32. Values above 15 would spill into the neighbouring nibble.
        stream.write((cursorRow << 4) + cursorCol);
        stream.write((pendingBits << 4) + (lockMode ? 1 : 0));

        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                stream.write((cells[y][x].pipeBits << 4) + cells[y][x].pairId);
            }
        }

        return stream;
    }

    /**
     * Sets the cursor to the specified position and marks the old and new
     * cells to be repainted.
     * 
     * @param row
     *            the Y index of the new cell
     * @param col
     *            the X index of the new cell
     */
    private void setCursor(int row, int col) {
        // The old cell must be marked before the position changes; requestRedraw below marks the
        // new one.
        cells[cursorRow][cursorCol].dirty = true;
        cursorRow = row;
        cursorCol = col;

        // Pause blinking for a moment after the move
        idleTicks = 2;
        requestRedraw(true);
    }

    /**
     * Sets whether a mirrored level needs to be displayed.
     * 
     * @param value
     *            if <strong>true</strong>, mirror the level
     */
    public static void setMirrored(boolean value) {
        mirrored = value;
    }

    private void pushUndo(int startDirection) {
        // The count is capped, so once the ring is full the oldest snapshot is overwritten.
        if (undoCount < UNDO_LEVELS) {
            ++undoCount;
        }
        if (undoIndex >= UNDO_LEVELS) {
            undoIndex = 0;
        }
        undoSlots[undoIndex++].save(startDirection);
    }

    /**
     * Sets the redraw flag and marks the cursor's cell as dirty.
     * 
     * @param imminent
     *            the new value of the redraw flag
     * @return <strong>true</strong> if repaint is requested
     */
    public boolean requestRedraw(boolean imminent) {
        redraw = imminent;
        cells[cursorRow][cursorCol].dirty = true;
        return true;
    }

    /**
     * Swaps coordinates of 2 pairs of endpoints.
     * 
     * @param i
     *            pair (level pipe) index to swap with other pair
     * @param j
     *            another pair (level pipe) index to swap
     */
    private void swapEndpoints(int i, int j) {
        // Swap first and second endpoints of the 2 selected pairs

        i *= 2;
        // Pair i occupies entries 2i and 2i+1, and both of its endpoints are swapped.
        j *= 2;

        int tempX = pairCols[i];
        pairCols[i] = pairCols[j];
        pairCols[j] = tempX;

        int temp = pairRows[i];
        pairRows[i] = pairRows[j];
        pairRows[j] = temp;

        tempX = pairCols[++i];
        pairCols[i] = pairCols[++j];
        pairCols[j] = tempX;

        temp = pairRows[i];
        pairRows[i] = pairRows[j];
        pairRows[j] = temp;
    }

    /**
     * Activate or deactivate lock mode on current location.
     * 
     * @return
     *  true in all cases
     */
    public boolean toggleLock() {
        lockMode = !lockMode;
        return requestRedraw(true);
    }

    /**
     * One undo entry: the full board state before a move and the direction that walks back from
     * it.
     */
    private class UndoSlot {
        private int savedDirection;
        private byte [] savedState;

        public boolean restore(int startDirection) {
            // BITS_NONE restores regardless of the saved direction.
            if (startDirection == BITS_NONE
                    || startDirection == savedDirection) {
                // A snapshot that cannot be read falls back to a fresh board.
                if (!loadBytes(savedState)) {
                    resetBoard();
                }
                return true;
            }
            return false;
        }

        public void save(int startDirection) {
            // The opposite direction is stored, so undo fires when the next lock-mode move goes
            // back the way this one came.
            savedDirection = mirrorDirection(startDirection);
            savedState = writeState(null).toByteArray();
        }
    }

    /**
     * Maps '0'..'9' to 0..9 and letters from 'a' on to 10 and up. 'a' - '0' - 10 is 39, so 'b'
     * (98) - 48 = 50, and 50 - 39 gives 11.
     */
    private static int charToDigit(int c) {
        c -= '0';
        if (c > 9) {
            c -= 'a' - '0' - 10;
        }
        return c;
    }
}
