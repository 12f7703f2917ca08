/*
 * Runs the bytecode scripts that drive the scripted actors, and paints each frame. updateAll walks
 * the drawOrder queue once per frame. Actor entries are culled against the view and then run
 * through execute until they yield. Object entries, stored as ~index, are painted directly. The
 * queue is re-sorted by priority plus y whenever sortRequest was raised. execute decodes opcodes
 * one after another from the shared script array and reads operands through readByte, readShort,
 * readInt and readOffset, which use operandFlags to turn register references into values. A
 * cross-actor call pushes a five-entry frame with pushState and sets currentActor, so updateAll's
 * inner loop runs the called actor next, and restoreState later hands control back. The global
 * registers, the save buffer, the actor and object tables and the draw queue are static and shared
 * by every instance.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;

/**
 * Extends GameEngine, so the camera, view sizes, map tables and string store used unqualified
 * below are inherited statics. Each instance is one scripted entity with its own program counter,
 * position, bounds, local registers and call stack.
 */
final class ScriptActor extends GameEngine {
    /**
     * Index into sprites used by sub-opcodes 138, 140, 141 and 151 and by loadImageCmd and
     * releaseImageSlot. Sub-opcode 139 sets it.
     */
    private static int currentSlot = 0;
    /**
     * updateAll runs only actors whose priority is at least this value. At Integer.MIN_VALUE no
     * actor is skipped for priority.
     */
    private static int minPriority = Integer.MIN_VALUE;
    /**
     * Parallax factor used in culling and drawing, where 1024 means 1:1. Sub-opcode 96 sets it
     * from one operand.
     */
    private int zoom;


    /**
     * Value parsed from app setting 9 by extended command 0. The value -1 means it has not been
     * read yet, so the parse happens once per actor.
     */
    private int cachedNumber = -1;

    /**
     * Source and dest blend values for each colour channel. execute reapplies them before every
     * run, and spawnObject copies them into new objects. Sub-opcode 36 sets all three channels at
     * once; sub-opcode 153 sets one.
     */
    private int redSource,redDest,greenSource,greenDest,blueSource,blueDest;
    /**
     * Font passed to GameEngine.selectFont at each execute. Sub-opcode 105 sets it.
     */
    private int fontId = -1;
    /**
     * The opcode being decoded. Handlers for multi-byte commands shift it left by 8 and add each
     * sub-byte, so the unknown-command message can print the whole sequence.
     */
    private static int currentOpcode;
    /**
     * Operand mask, read from the least significant bit up. Each read* call resolves its operand
     * as a register when bit 0 is set, then shifts the mask right by one. The value -1 stays -1
     * under >>, so with -1 every operand of the instruction is a register.
     */
    private static int operandFlags;
    /**
     * Number of actor slots in use, including slots that have since become null. spawnActor reuses
     * a null slot before it grows this count.
     */
    public static int actorCount = 0;

    /**
     * Actor table indexed by actor index; a null entry is a free slot.
     */
    public static ScriptActor[] actors;
    /**
     * Number of valid entries in drawOrder and drawKeys.
     */
    public static int queueCount = 0;
    /**
     * Execution and paint order. A value of 0 or more is an actor index, and -9999 is a
     * placeholder that updateAll skips. Any other negative value is ~objectIndex, so -1 is object
     * 0.
     */
    public static int[] drawOrder;
    /**
     * Sort keys kept parallel to drawOrder; they are filled only when a re-sort is requested.
     */
    public static int[] drawKeys;
    /**
     * Set to 1000 by opcode 49 and to 100 by a finishing actor, and increased by sub-opcode 73.
     * Any positive value re-sorts the queue at the end of updateAll.
     */
    private static int sortRequest;
    /**
     * Position of updateAll's walk through drawOrder. enqueue moves it back when it removes an
     * entry before it, so the walk neither skips nor repeats an entry.
     */
    private static int queueIndex;
    /**
     * Painted entries created by spawnObject; they run no script.
     */
    public static ObjectSprite[] objects;
    /**
     * Number of object slots in use, counted the same way as actorCount.
     */
    public static int objectCount = 0;
    /**
     * Set by handleArrayCmd. removeTarget leaves hidden actors in place.
     */
    private boolean hidden;
    /**
     * Global registers. Operand indices 0 to 59 map to entries 0 to 59, and operand indices 120 to
     * 127 map to entries 60 to 67.
     */
    private static int[] registers = new int[68];
    /**
     * Save payload. Sub-opcode 2 writes it and sub-opcode 3 reads it, two bytes at a time, and
     * saveData stores it. handleSaveCmd can replace it with a buffer of customSaveSize bytes.
     */
    private static byte[] dataBuffer = new byte[GameEngine.saveDataSize];
    /**
     * First string slot saved with the data, and the number of slots saved. Sub-opcode 50 option 0
     * sets both, and loadData replaces the count with the one stored in the record.
     */
    private static int stringBase = 0;
    private static int stringCount = 0;
    /**
     * Set by sub-opcode 254. Sub-opcode 11 then saves to the default record before it loads the
     * next level, and clears this flag.
     */
    private boolean pendingSave;
    /**
     * Set by removeTarget. updateAll frees the slot when the queue reaches it. Until then
     * findOverlap, checkOtherOverlap and sub-opcode 156 ignore the actor.
     */
    private boolean removed;
    /**
     * Offset in script of the next byte to decode. It is kept between frames, so a yielding actor
     * resumes where it stopped.
     */
    private int pc;
    /**
     * Address recorded by opcode 22 and jumped to by opcode 13.
     */
    private int loopStart;
    /**
     * Result of compares, arithmetic and queries. Opcodes 1 and 2 and sub-opcodes 18 and 19 branch
     * on it.
     */
    private int condition;
    /**
     * Step counter for sub-opcode 23, kept separate from playAnimation's accumulator.
     */
    private int frameCounter;
    /**
     * Offset of the current animation step from the first frame, counted in frames (step number
     * times layerCount).
     */
    private int accumulator;
    /**
     * Calls remaining before playAnimation advances to the next step.
     */
    private int holdCounter;
    /**
     * 1 when the last prepareDraw found the actor inside the view. Sub-opcode 75 reads it.
     */
    private int visibleFlag;
    /**
     * 0 places the actor in map pixels that scroll with the camera. Any other value fixes it to a
     * screen grid chosen by setScreenMode.
     */
    private int screenMode;
    /**
     * Culling mode read by updateAll. -1 never culls. -2 culls against the clip box set by
     * sub-opcode 74. -3 hides the actor unless showHiddenActors is set. A positive value widens
     * the view by that many tiles.
     */
    public int drawRange;
    /**
     * First frame of the animation played last, so playAnimation can tell when a different one
     * starts.
     */
    private int lastAnimation;
    /**
     * Address to continue at. Jumps set it, and pushState reads it as the address where the called
     * actor starts.
     */
    private int nextPc;
    /**
     * Current frame. -1 means no frame, and updateAll then runs the actor without culling it.
     */
    private int frameIndex;
    /**
     * Pixel position. -1 marks a freshly spawned actor, which is not culled until it has been
     * placed.
     */
    int posX;
    private int posY;
    /**
     * Draw-order weight added to posY to form the sort key. Spawning and sub-opcode 86 put a depth
     * in the upper 16 bits, so depth outweighs y.
     */
    private int priority;
    /**
     * Pixel box of the current frame or of the last drawn shape, used for culling, overlap tests
     * and probes.
     */
    private int boundLeft;
    private int boundRight;
    private int boundTop;
    private int boundBottom;
    /**
     * Screen coordinates computed by prepareDraw for the paint calls.
     */
    private int screenX;
    private int screenY;
    /**
     * Position in pixels times 128, that is, with 7 fractional bits. posX and posY are these
     * values shifted right by 7.
     */
    private int posXFixed;
    private int posYFixed;
    /**
     * posY at the last flat-ground snap, so snapToGround does not snap twice at the same height.
     */
    private int snappedY;
    /**
     * Terrain values under the actor, refreshed by updateTerrain. On the bottom pixel row of a
     * cell, tileType is taken from the cell below.
     */
    private int tileType;
    private int slopeType;
    /**
     * Cell coordinates and the offset inside the cell. adjustOrigin keeps subX within
     * 0..cellWidth-1 and subY within 0..cellHeight-1.
     */
    private int subX;
    private int subY;
    private int tileX;
    private int tileY;
    /**
     * This actor's registers, reached by operands 60 to 119. Operands 128 and up reach the
     * registers of the actor at targetIndex.
     */
    private int[] localRegisters = new int[GameEngine.localRegisterCount];
    /**
     * Actor index, ~object index, or -1 for none. Spawning, the overlap scans, the ray casts and
     * opcode 45 set it.
     */
    private int targetIndex;
    /**
     * Index of the actor that spawned this one, or the index set by sub-opcode 71.
     * checkOtherOverlap tests against this actor.
     */
    private int otherIndex;
    /**
     * This actor's own slot in actors.
     */
    private int selfIndex;
    /**
     * Box that updateAll culls against. It is copied from the bounds each frame unless drawRange
     * is -2.
     */
    private int clipLeft;
    private int clipRight;
    private int clipTop;
    private int clipBottom;
    /**
     * Current direction of a ping-pong animation, and the direction used on the previous
     * playAnimation call.
     */
    private boolean bounceReversed;
    private boolean lastReverse;
    /**
     * Pixel offset of the screen grid, which centres a grid that does not fill the whole screen.
     */
    private int screenOffsetX;
    private int screenOffsetY;
    /**
     * Last actor index examined by the overlap scans. Starting after it spreads the hits across
     * actors over repeated calls.
     */
    private int scanCursor;
    /**
     * Call stack with five ints per frame: caller index high and low bytes, then the return
     * address high, middle and low bytes. The 100 entries hold 20 nested calls.
     */
    private int[] stateStack;
    private int stackPointer;
    /**
     * Cell size used by probes and ray casts. execute resets it to cellWidth and cellHeight before
     * each run.
     */
    private int tileW;
    private int tileH;
    /**
     * Scratch values shared by the helper methods. execute resets tmpX and tmpY at the start of
     * each run.
     */
    private int tmpA;
    private int tmpB;
    private int tmpC;
    private int tmpD;
    private int tmpE;
    private int tmpF;
    private int tmpG;
    private int tmpX;
    private int tmpY;
    /**
     * Cell found by the last probeTile or castRay; sub-opcode 149 uses it.
     */
    private int probeCellX = 0;
    private int probeCellY = 0;

    // Replaces %0..%9 with the given arguments; %% stands for a single percent sign.
    private static String formatMessage(String template, String[] args) {
        // Works on a mutable copy, so each substitution shifts the rest of the text in place.
        StringBuffer buffer = new StringBuffer(template);
        // The loop stops one character before the end, so a lone trailing '%' is left as it is.
        for (int position = 0; position < buffer.length() - 1; position++) {
            if (buffer.charAt(position) == '%') {
                if (buffer.charAt(position + 1) == '%') {
                    // Removing one '%' of a '%%' pair leaves the other at position. The loop
                    // increment then steps past it, so it is not read as a new marker.
                    buffer.deleteCharAt(position);
                } else {
                    int argIndex;
                    // Subtracting 48 maps '0'..'9' to 0..9. Any other character, or an index past
                    // args.length, leaves the marker untouched, so with three arguments only %0 to
                    // %2 are replaced.
                    if ((argIndex = buffer.charAt(position + 1) - 48) >= 0 && argIndex < args.length) {
                        buffer.delete(position, position + 2);
                        buffer.insert(position, args[argIndex]);
                        // Skips the inserted text, so a '%' inside an argument is not expanded.
                        // Example: for "%0!" with args {"ab"}, the marker becomes "ab", position
                        // moves from 0 to 1, the increment makes it 2, and '!' is examined next.
                        position += args[argIndex].length() - 1;
                    }
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Channel blends and font follow the actor and are re-applied at every execute. A zoom of 1024
     * means no zoom.
     */
    ScriptActor(int startPc, int selfIndex) {
        this.pc = startPc;
        // Cells start at map tile size; setScreenMode replaces them for the screen-fixed modes.
        this.cellWidth = mapTileWidth;
        this.cellHeight = mapTileHeight;
        // No target yet. Until one is set, reads of target registers print a trace and return 0,
        // and writes to them are dropped.
        this.targetIndex = -1;
        this.selfIndex = selfIndex;
        // Twenty call frames of five entries each.
        this.stateStack = new int[100];
        this.stackPointer = 0;
        // Source 100 and dest 0 on each channel is the blend every actor starts with.
        this.redSource = 100;
        this.redDest = 0;
        this.greenSource = 100;
        this.greenDest = 0;
        this.blueSource = 100;
        this.blueDest = 0;
        this.zoom = 1024;
    }

    /**
     * Quicksorts drawKeys[low..high] into ascending order and moves each drawOrder entry with its
     * key, so the two arrays stay parallel. The pivot is the middle key. left and right close in
     * from both ends and swap pairs that sit on the wrong side of the pivot.
     */
    private static void sortByKey(int low, int high) {
        int left = low;
        int right = high;
        int pivot = drawKeys[(low + high) / 2];

        while (left <= right) {
            while (drawKeys[left] < pivot) {
                ++left;
            }

            while (drawKeys[right] > pivot) {
                --right;
            }

            if (left <= right) {
                // Equal keys are not exchanged, but both pointers still move past them.
                if (drawKeys[left] != drawKeys[right]) {
                    int swap = drawOrder[left];
                    drawOrder[left] = drawOrder[right];
                    drawOrder[right] = swap;
                    int key = drawKeys[left];
                    drawKeys[left] = drawKeys[right];
                    drawKeys[right] = key;
                }

                ++left;
                --right;
            }
        }

        // Recurses on each part that still holds more than one element.
        if (low < right) {
            sortByKey(low, right);
        }

        if (left < high) {
            sortByKey(left, high);
        }

    }

    /**
     * Called once per frame. Walks the queue in order, running actors and painting objects. It
     * then re-sorts the queue if asked to, redraws the map when tiles changed, and flips the
     * pages.
     */
    public static void updateAll() {
        GameEngine.beginFrame();
        // Cleared first, so only spawns, finished actors and sub-opcode 73 during this frame cause
        // a re-sort.
        ScriptActor.sortRequest = 0;
        mapDirty = false;
        // frameCount is the frame clock that jumpIfReleased compares release frames against.
        ++GameUtil.frameCount;
        ScriptActor.queueIndex = 0;

        // queueCount is re-read on every pass, so actors spawned during the frame are appended and
        // run later in the same frame.
        while (ScriptActor.queueIndex < ScriptActor.queueCount) {
            visit: {
                int entry;
                // Placeholders from spawnObject are skipped. In solo mode only soloActor is
                // handled, and objects are skipped as well.
                if ((entry = drawOrder[queueIndex]) != -9999 && (!soloMode || entry == soloActor)) {
                    // Stops mid-frame once the game has been shut down, for example by sub-opcode
                    // 24.
                    if (!CGame.running) {
                        return;
                    }

                    if (entry >= 0) {
                        if (actors[entry] != null) {
                            // The slot of a removed actor is freed here, at the point in the queue
                            // where the actor would have run.
                            if (actors[entry].removed) {
                                actors[entry] = null;
                            } else if (actors[entry].priority >= minPriority) {
                                int range;
                                // Actors with range -3 are shown only when showHiddenActors is
                                // set, and they are then treated as never culled.
                                if ((range = actors[entry].drawRange) == -3) {
                                    if (showHiddenActors == 0) {
                                        break visit;
                                    }
                                    range = -1;
                                }
                                // Culling applies only to placed actors that have a frame. A new
                                // actor (posX -1), or one without a frame, always runs.
                                if (range != -1 && actors[entry].posX != -1 && actors[entry].frameIndex != -1) {
                                    // With -2 the clip box keeps whatever sub-opcode 74 set.
                                    if (range != -2) {
                                        actors[entry].clipLeft = actors[entry].boundLeft;
                                        actors[entry].clipRight = actors[entry].boundRight;
                                        actors[entry].clipTop = actors[entry].boundTop;
                                        actors[entry].clipBottom = actors[entry].boundBottom;
                                    }

                                    int marginY = 0;
                                    int marginX = 0;
                                    // A positive range widens the view on each side. For range 2
                                    // and 16-pixel tiles the margin is 32 pixels.
                                    if (actors[entry].drawRange > 0) {
                                        marginX = range * mapTileWidth;
                                        marginY = range * mapTileHeight;
                                    }

                                    int zoom;
                                    int viewLeft;
                                    // zoom is scaled so that 1024 means 1:1. With zoom 512
                                    // the view edge moves half as far from viewBase as the camera
                                    // does: for cameraX 400 and viewBase 100 this gives viewLeft
                                    // 250.
                                    if ((zoom = actors[entry].zoom) != 1024) {
                                        int viewBase = (tileCols * mapTileWidth >> 1) - (viewWidth >> 1);
                                        viewLeft = viewBase + ((cameraX - viewBase) * zoom >> 10);
                                    } else {
                                        viewLeft = cameraX;
                                    }

                                    // An actor entirely outside the widened view is skipped for
                                    // this frame, and its script does not run at all.
                                    if (actors[entry].clipRight < viewLeft - marginX || actors[entry].clipLeft > viewLeft + viewWidth + marginX
                                            || actors[entry].clipTop > cameraY + viewHeight + marginY || actors[entry].clipBottom < cameraY - marginY) {
                                        break visit;
                                    }
                                }

                                // currentActor is the actor to run; activeIndex is the queue entry
                                // being visited, and its call stack carries any cross-actor calls.
                                currentActor = entry;
                                activeIndex = entry;

                                // execute clears currentActor. A cross-actor call or return sets
                                // it to another index, and that actor runs next within this same
                                // visit.
                                do {
                                    int running = currentActor;
                                    boolean finished = actors[running].execute(running);
                                    if (!CGame.running) {
                                        return;
                                    }

                                    // A finished actor frees its own slot, which is not the queue
                                    // entry's after a cross-actor call. sortRequest forces the draw
                                    // order to be re-sorted at the end of the frame.
                                    if (finished) {
                                        actors[running] = null;
                                        sortRequest = 100;
                                    }
                                } while (currentActor != -1);
                            }
                        }
                    } else {
                        // Negative entries hold ~objectIndex: -1 is object 0 and -2 is object 1.
                        int index = ~entry;
                        if (objects[index] != null) {
                            needsRepaint = true;
                            // An object flagged hidden by enqueue is skipped on this visit only,
                            // and is painted from the next visit on.
                            if (objects[index].hidden) {
                                objects[index].hidden = false;
                            } else {
                                ObjectSprite object = objects[index];
                                if (ObjectSprite.cameraReady) {
                                    int x;
                                    int left;
                                    int right;
                                    // Same parallax as for actors: x moves by the difference
                                    // between the zoomed and the real camera, and left and right
                                    // follow it by the same amount.
                                    if (object.zoom != 1024) {
                                        int viewBase = (ObjectSprite.tileCols * ObjectSprite.mapTileWidth >> 1) - (ObjectSprite.viewWidth >> 1);
                                        int zoomedX = viewBase + ((ObjectSprite.cameraX - viewBase) * object.zoom >> 10);
                                        x = object.x - zoomedX + ObjectSprite.cameraX;
                                        left = object.left + x - object.x;
                                        right = object.right + x - object.x;
                                    } else {
                                        x = object.x;
                                        left = object.left;
                                        right = object.right;
                                    }

                                    // The object is painted only when its box meets the view. Its
                                    // own blends and font are set first, because the actor that
                                    // ran last may have changed them.
                                    if (left <= ObjectSprite.cameraX + ObjectSprite.viewWidth && object.top <= ObjectSprite.cameraY + ObjectSprite.viewHeight
                                            && right >= ObjectSprite.cameraX && object.bottom >= ObjectSprite.cameraY) {
                                        GameEngine.setChannelBlend(object.redSource, object.redDest, 0);
                                        GameEngine.setChannelBlend(object.greenSource, object.greenDest, 1);
                                        GameEngine.setChannelBlend(object.blueSource, object.blueDest, 2);
                                        GameEngine.selectFont(object.fontId);
                                        GameEngine.paintFrame(false, object.frame, x - ObjectSprite.cameraX, object.y - ObjectSprite.cameraY);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Reached after every entry, including skipped and culled ones.
            ++queueIndex;
        }

        // Sort keys are rebuilt only when something this frame set sortRequest (spawn, finish, or
        // sub-opcode 73).
        if (ScriptActor.sortRequest > 0) {

            // Actors and objects both sort by priority plus y. Empty slots, and actors whose
            // selfIndex is -1, get Integer.MAX_VALUE and go to the end. For example, an actor at
            // depth 1 (priority 65536) with y 10 has key 65546 and is placed after a depth-0 actor
            // at y 500.
            for (int position = 0; position < ScriptActor.queueCount; ++position) {
                int key = Integer.MAX_VALUE;
                int entry;
                if ((entry = ScriptActor.drawOrder[position]) >= 0) {
                    if (ScriptActor.actors[entry] != null && ScriptActor.actors[entry].selfIndex != -1) {
                        key = ScriptActor.actors[entry].priority + ScriptActor.actors[entry].posY;
                    }
                } else if (objects[~entry] != null) {
                    key = objects[~entry].priority + objects[~entry].y;
                }

                ScriptActor.drawKeys[position] = key;

            }

            // Sorts the whole queue in one pass, which also moves the keys of any entries added
            // this frame into place.
            ScriptActor.sortByKey(0, ScriptActor.queueCount - 1);
        }
        // mapDirty was cleared at the top of the frame and is set by tile changes during it, so
        // the map buffer is rebuilt only after a change.
        if (!mapHidden && mapDirty) {
            mapCached = false;
            GameEngine.redrawMap();
        }

        // Swaps frontPage and backPage, then presents backPage.
        int page = ScriptActor.frontPage;
        ScriptActor.frontPage = backPage;
        backPage = page;
        GameEngine.flushInput(0, 31);
        GameEngine.flushInput(0, 31);
        GameEngine.presentPage(backPage);
    }

    /**
     * Reads a zero-terminated string stored inline in the script, one byte per char, and leaves pc
     * after the terminator. Example: bytes 'h', 'i', 0 give "hi" and advance pc by 3.
     */
    private String readString() {
        StringBuffer buffer = new StringBuffer();
        while (script[this.pc] != 0) {
            buffer.append((char) script[this.pc++]);
        }

        ++this.pc;
        return buffer.toString();
    }

    /**
     * Reads one signed byte operand. When the current flag bit is set, the byte names a register
     * and the register's value is returned instead. The flags then shift, so the next read uses
     * the next bit.
     */
    private int readByte() {
        int value = script[this.pc++];
        if ((operandFlags & 1) != 0) {
            value = resolveOperand(value);
        }

        operandFlags >>= 1;
        return value;
    }

    // Operands are stored little-endian; the most significant byte keeps its sign.
    private int readShort() {
        // Example: bytes 0x34, 0x12 give 0x1234, and bytes 0xFF, 0xFF give -1 because the high
        // byte is shifted as a signed value.
        int value = script[this.pc + 1] << 8 | script[this.pc] & 0xff;
        this.pc += 2;
        if ((operandFlags & 1) != 0) {
            value = resolveOperand(value);
        }

        operandFlags >>= 1;
        return value;
    }

    /**
     * Reads a four-byte little-endian operand. When it is a register reference, only its low byte
     * selects the register.
     */
    private int readInt() {
        int value = script[this.pc + 3] << 24 | (script[this.pc + 2] & 0xff) << 16
                | (script[this.pc + 1] & 0xff) << 8 | script[this.pc] & 0xff;
        this.pc += 4;
        if ((operandFlags & 1) != 0) {
            value = resolveOperand(value);
        }

        operandFlags >>= 1;
        return value;
    }

    /**
     * Reads a three-byte little-endian operand, used for script addresses. The top byte stays
     * signed: bytes 0x00, 0x10, 0x00 give 0x1000, while 0xFF in the top byte gives a negative
     * value.
     */
    private int readOffset() {
        int value = script[this.pc + 2] << 16 | (script[this.pc + 1] & 0xff) << 8 | script[this.pc] & 0xff;
        this.pc += 3;
        if ((operandFlags & 1) != 0) {
            value = resolveOperand(value);
        }

        operandFlags >>= 1;
        return value;
    }

    // 0-59 and 120-127 are global registers, 60-119 this actor's locals, 128+ the target actor's locals.
    private int resolveOperand(int operand) {
        // Only the low byte selects the register, so the operand byte -126 reaches index 130,
        // which is the target's local register 2.
        int index = operand & 255;
        if (index < 60) {
            return registers[index];
        } else if (index < 120) {
            return this.localRegisters[index - 60];
        } else if (index < 128) {
            // Operands 120 to 127 reach registers 60 to 67; for example, 122 reads registers[62].
            return registers[index - 120 + 60];
        } else {
            // A missing target, or targetIndex -1, throws here. The trace is printed and the
            // operand reads as 0.
            try {
                return actors[targetIndex].localRegisters[index - 128];
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        }
    }

    /**
     * Writes value to the register named by operand, using the same mapping as resolveOperand. A
     * write to a missing target's register is dropped without a message.
     */
    private void storeOperand(int operand, int value) {
        int index = operand & 255;
        if (index < 60) {
            registers[index] = value;
        } else if (index < 120) {
            this.localRegisters[index - 60] = value;
        } else if (index < 128) {
            registers[index - 120 + 60] = value;
        } else {
            try {
                actors[targetIndex].localRegisters[index - 128] = value;
            } catch (Exception e) {
            }

        }
    }

    /**
     * Returns the map tile index under the actor. In map mode the tracked cell is used. For
     * screen-fixed actors the position is first converted to map pixels by adding the camera and
     * the grid offset.
     */
    private int tileAtPosition() {
        int index;
        if (this.screenMode == 0) {
            index = this.tileAt(this.tileX, this.tileY);
        } else {
            index = this.tileAt((cameraX + this.posX + this.screenOffsetX) / mapTileWidth, (cameraY + this.posY + this.screenOffsetY) / mapTileHeight);
        }


        return index;
    }

    /**
     * Converts script distance units (1/64 of a cell) to pixels with 7 fractional bits, as value
     * times cell size times 2. With 16-pixel cells, 32 units give 1024, which is 8 pixels after >>
     * 7.
     */
    private int tilesToPixelX(int value) {
        return value * cellWidth << 1;
    }

    /**
     * Vertical counterpart of tilesToPixelX, using cellHeight.
     */
    private int tilesToPixelY(int value) {
        return value * cellHeight << 1;
    }

    /**
     * Inverse of tilesToPixelY: turns fixed-point pixels into 1/64-cell units. With 16-pixel
     * cells, 1024 (8 pixels) gives 32.
     */
    private int pixelToTileY(int value) {
        return (value >> 1) / cellHeight;
    }

    /**
     * Horizontal counterpart of pixelToTileY.
     */
    private int pixelToTileX(int value) {
        return (value >> 1) / cellWidth;
    }

    /**
     * Terrain value at a map pixel. Positions outside the tile table read as solidThreshold, so
     * the movement tests treat them as blocked.
     */
    private int terrainAt(int x, int y) {
        int index;
        return (index = this.tileAt(x / cellWidth, y / cellHeight)) < tileCount && index >= 0 ? tileValues[index] : solidThreshold;
    }

    /**
     * Sets the frame and recomputes the bounds from the frame's offset and size relative to the
     * position. Later moves shift these bounds through adjustOrigin without calling this method
     * again.
     */
    private void setFrame(int frame) {
        this.frameIndex = frame;
        this.boundLeft = this.posX + frames.offsetX(this.frameIndex);
        this.boundTop = this.posY + frames.offsetY(this.frameIndex);
        this.boundRight = this.boundLeft + frames.frameWidth(this.frameIndex);
        this.boundBottom = this.boundTop + frames.frameHeight(this.frameIndex);
    }

    /**
     * Computes screenX and screenY and decides whether the bounds meet the view, recording the
     * answer in visibleFlag. Returns false before the camera is ready. Screen-fixed actors always
     * count as visible and are positioned relative to the screen.
     */
    private boolean prepareDraw() {
        this.visibleFlag = 0;
        if (!cameraReady) {
            return false;
        }
        if (this.screenMode == 0) {
            int drawX;
            int shiftedLeft;
            // With zoom, the draw position moves by the difference between the zoomed and the real
            // camera. With viewBase 100, camera 400 and zoom 512, zoomedX is 250, so an actor at x
            // 600 is drawn at 750, which is screen x 350.
            if (this.zoom != 1024) {
                int viewBase = (tileCols * mapTileWidth >> 1) - (viewWidth >> 1);
                int zoomedX = viewBase + ((cameraX - viewBase) * this.zoom >> 10);
                drawX = this.posX - zoomedX + cameraX;
                shiftedLeft = this.boundLeft + drawX - this.posX;
            } else {
                drawX = this.posX;
                shiftedLeft = this.boundLeft;
            }

            this.screenX = drawX - cameraX;
            this.screenY = this.posY - cameraY;

            // Rejects boxes lying wholly to the right of or below the view, then boxes lying
            // wholly to the left of or above it.
            if (shiftedLeft > cameraX + viewWidth) {
                return false;
            }
            if (this.boundTop > cameraY + viewHeight) {
                return false;
            }
            if (shiftedLeft < cameraX && this.boundRight < cameraX) {
                return false;
            }
            if (this.boundTop < cameraY && this.boundBottom < cameraY) {
                return false;
            }
        } else {
            this.screenX = this.posX + this.screenOffsetX;
            this.screenY = this.posY + this.screenOffsetY;
        }
        this.visibleFlag = 1;
        return true;
    }

    /**
     * Paints the current frame if it is visible and marks the screen for repaint.
     */
    private void drawFrame() {
        if (this.prepareDraw()) {

            GameEngine.paintFrame(this.screenMode != 0, this.frameIndex, this.screenX, this.screenY);
            GameEngine.needsRepaint = true;
        }
    }

    /**
     * Same as drawFrame, but paints through paintSprite.
     */
    private void drawSprite() {
        if (this.prepareDraw()) {
            GameEngine.paintSprite(this.screenMode != 0, this.frameIndex, this.screenX, this.screenY);
            GameEngine.needsRepaint = true;
        }
    }

    /**
     * Draws an engine effect at the actor's position. For text types 3 and 4, the bounds are first
     * grown by the size of the string slot's text, so that the visibility test covers the text.
     */
    private void drawEffect(int type, int alignX, int alignY, int slot, int param) {
        this.boundLeft = this.boundRight = this.posX;
        this.boundTop = this.boundBottom = this.posY;
        if (type == 4 || type == 3) {
            int width = GameEngine.textWidth(slot);
            switch (alignX) {
                case 0:
                    this.boundRight += width;
                case 1:
                    this.boundLeft -= width >> 1;
                    this.boundRight += width >> 1;
                    break;
                case 2:
                    this.boundLeft -= width;
                    break;
                default:
                    break;
            }

            int height = GameEngine.textHeight(slot);
            switch (alignY) {
                case 0:
                    this.boundBottom += height;
                    this.boundTop -= height >> 1;
                    this.boundBottom += height >> 1;
                    break;
                case 1:
                    this.boundTop -= height >> 1;
                    this.boundBottom += height >> 1;
                    break;
                case 2:
                    this.boundTop -= height;
                    break;
                default:
                    break;
            }
        }

        if (this.prepareDraw()) {

        GameEngine.paintEffect(this.screenMode != 0, type, this.screenX, this.screenY, alignX, alignY, slot, param);
        GameEngine.needsRepaint = true;
        }

    }

    /**
     * Draws a box of the given type aligned to the position: alignX 0 is left, 1 centre and 2
     * right, and alignY works the same way. Example: width 40 with alignX 1 at posX 100 gives
     * bounds from 80 to 120.
     */
    private void drawBox(int type, int width, int height, int alignX, int alignY) {
        // Type -1 is skipped entirely when skipEmptyBoxes is set.
        if (type == -1 && GameEngine.skipEmptyBoxes) {
            return;
        }
        // Type 12 with zero size draws nothing and clears the engine's stored box.
        if (type == 12 && width == 0 && height == 0) {
            GameEngine.boxLeft = 0;
            GameEngine.boxTop = 0;
            GameEngine.boxRight = 0;
            GameEngine.boxBottom = 0;
            return;
        }
        int savedX = this.posX;
        int savedY = this.posY;
        this.boundLeft = this.boundRight = this.posX;
        this.boundTop = this.boundBottom = this.posY;
        if (alignX == 1) {
            this.boundLeft -= width >> 1;
        } else if (alignX == 2) {
            this.boundLeft -= width;
        }

        this.boundRight = this.boundLeft + width;
        if (alignY == 1) {
            this.boundTop -= height >> 1;
        } else if (alignY == 2) {
            this.boundTop -= height;
        }

        this.boundBottom = this.boundTop + height;
        // The position is moved to the box's top-left corner for prepareDraw, so screenX and
        // screenY come out as that corner. The position is restored afterwards.
        this.posX = this.boundLeft;
        this.posY = this.boundTop;
        // Type 13 is painted even when it lies outside the view.
        if (!this.prepareDraw() && type != 13) {
            this.posX = savedX;
            this.posY = savedY;
            return;
        }
        this.posX = savedX;
        this.posY = savedY;
        GameEngine.paintBox(this.screenMode != 0, type, this.screenX, this.screenY, width, height);
        GameEngine.needsRepaint = true;
    }

    /**
     * Draws an image slot with alignment computed as in drawBox, and restores the position
     * afterwards.
     */
    private void drawClipped(int image, int offsetX, int offsetY, int width, int height, int alignX, int alignY) {
        int savedX = this.posX;
        int savedY = this.posY;
        if (alignX == 1) {
            this.posX -= width >> 1;
        } else if (alignX == 2) {
            this.posX -= width;
        }

        if (alignY == 1) {
            this.posY -= height >> 1;
        } else if (alignY == 2) {
            this.posY -= height;
        }

        this.boundLeft = this.posX;
        this.boundTop = this.posY;
        this.boundRight = this.boundLeft + width;
        this.boundBottom = this.boundTop + height;
        boolean visible = this.prepareDraw();
        this.posX = savedX;
        this.posY = savedY;
        if (visible) {
            GameEngine.paintImage(this.screenMode != 0, image, this.screenX, this.screenY);
            GameEngine.needsRepaint = true;
        }
    }

    /**
     * Moves by dx, dy in 1/64-cell units through the fixed-point position, so small steps
     * accumulate. With 16-pixel cells, a step of 4 adds 128, which is one pixel. Called with (0,
     * 0), it only re-derives posX, posY and the cell from the fixed values.
     */
    private void moveByFraction(int dx, int dy) {
        if (dx != 0) {
            this.posXFixed += this.tilesToPixelX(dx);
        }

        if (dy != 0) {
            this.posYFixed += this.tilesToPixelY(dy);
        }

        int oldX = this.posX;
        this.posX = this.posXFixed >> 7;
        int deltaX = oldX - this.posX;
        int oldY = this.posY;
        this.posY = this.posYFixed >> 7;
        // adjustOrigin expects the movement negated, that is, old position minus new.
        this.adjustOrigin(deltaX, oldY - this.posY);
    }

    /**
     * Moves by whole pixels and keeps the fixed-point and cell positions in step.
     */
    private void moveBy(int dx, int dy) {
        this.posXFixed += dx << 7;
        this.posYFixed += dy << 7;
        this.posX += dx;
        this.posY += dy;
        this.adjustOrigin(-dx, -dy);
    }

    /**
     * Applies a move of -dx, -dy to the bounds and the cell coordinates, then re-reads the
     * terrain. subX is brought back into 0..cellWidth-1 by carrying into tileX. With 16-pixel
     * cells, subX 14 and a move of +5 (dx -5) gives 19, which becomes subX 3 with tileX one
     * higher.
     */
    private void adjustOrigin(int dx, int dy) {
        this.boundLeft -= dx;
        this.boundRight -= dx;
        this.boundTop -= dy;
        this.boundBottom -= dy;

        for (this.subX -= dx; this.subX < 0; --this.tileX) {
            this.subX += this.cellWidth;
        }

        while (this.subX >= this.cellWidth) {
            this.subX -= this.cellWidth;
            ++this.tileX;
        }

        for (this.subY -= dy; this.subY < 0; --this.tileY) {
            this.subY += this.cellHeight;
        }

        while (this.subY >= this.cellHeight) {
            this.subY -= this.cellHeight;
            ++this.tileY;
        }

        this.updateTerrain();
    }

    /**
     * Reads the terrain of the actor's cell into tileType and slopeType. Skipped for screen-fixed
     * actors and while the map is hidden. Indices outside the table use tile 0.
     */
    private void updateTerrain() {
        if (this.screenMode != 0) {
            return;
        } else if (mapHidden) {
            return;
        } else {
            int index;
            if ((index = this.tileAt(this.tileX, this.tileY)) >= tileCount || index < 0) {
                index = 0;
            }

            this.slopeType = this.tileType = tileValues[index];
            // On the bottom pixel row of its cell, tileType comes from the cell below (tileCols
            // further on in tileValues), while slopeType keeps the cell's own value.
            if (this.subY >= this.cellHeight - 1) {
                int below;
                if ((below = index + tileCols) >= tileCount || below < 0) {
                    below = 0;
                }

                this.tileType = tileValues[below];
            }

        }
    }

    /**
     * Answers 1 or 0 for whether the actor touches terrain. A positive wanted asks for that exact
     * tileType. Otherwise empty tiles answer 0 and solid tiles 1. Slope tiles (tileType up to 5)
     * compare subY with the slope surface at subX, allowing a quarter-cell tolerance, and a
     * negative wanted answers 0 for them.
     */
    private int evaluateSlope(int wanted) {
        if (wanted > 0) {
            if (wanted == this.tileType) {
                return 1;
            }

            return 0;
        } else if (this.tileType == 0 && (this.slopeType == 0 || this.slopeType >= 5)) {
            return 0;
        } else if (this.tileType >= solidThreshold) {
            return 1;
        } else if (this.tileType <= 5) {
            if (wanted < 0) {
                return 0;
            } else {
                // Example with 16-pixel cells and subX 8: surface 4 and tolerance 4. Slope 1
                // raises the surface to 12, so subY 8 or more counts as contact. Slope 3 mirrors
                // it as 16 - 4 = 12, which gives the same limit.
                int surface = this.subX >> 1;
                int tolerance = this.cellHeight >> 2;
                switch (this.slopeType) {
                    case 1:
                        surface += this.cellHeight >> 1;
                        break;
                    case 2:
                        break;
                    case 3:
                        surface = this.cellHeight - surface;
                        if (surface - tolerance > this.subY) {
                            return 0;
                        }

                        return 1;
                    case 4:
                        surface = (this.cellHeight >> 1) - surface;
                        if (surface - tolerance > this.subY) {
                            return 0;
                        }

                        return 1;
                    default:
                        return 1;
                }

                if (surface - tolerance > this.subY) {
                    return 0;
                } else {
                    return 1;
                }
            }
        } else {
            // Tile values above 5 and below solidThreshold never count as contact.
            return 0;
        }
    }

    /**
     * The record a save name stands for: the name in lower case. An empty name selects the default
     * record.
     */
    private static String recordName(String name) {
        String lowerName = name.toLowerCase();
        if (lowerName.length() == 0) {
            return "C4M0";
        }
        return lowerName;
    }

    /**
     * Loads the record for name into dataBuffer and the saved string slots. Record layout: the
     * marker, the payload size, the string count, the payload bytes, then each string. Returns
     * false when the record is missing, the marker differs, or any step throws. saving is cleared
     * on every path.
     */
    private static boolean loadData(String name) {
        GameEngine.saving = true;
        GameEngine.showProgress(0);
        showProgress(5);
        showProgress(10);
        showProgress(15);
        // The buffer is zeroed first, so bytes a shorter record does not cover read as 0.
        for (int index = 0; index < dataBuffer.length; ++index) {
            dataBuffer[index] = 0;
        }

        String recordName = recordName(name);

        try {
            byte[] data;
            if ((data = DataStore.load(recordName)) == null) {
                GameEngine.saving = false;
                return false;
            }
            ByteArrayInputStream stream;
            // 0xDEADBEEF marks a valid save record
            if (GameEngine.readIntFrom(stream = new ByteArrayInputStream(data)) != 0xDEADBEEF) {
                GameEngine.saving = false;
                return false;
            }
            // A payload larger than dataBuffer makes read throw, and the catch turns that into
            // false.
            int dataSize = GameEngine.readIntFrom(stream);
            // The record's count replaces stringCount, so strings are restored from stringBase
            // onward.
            stringCount = GameEngine.readIntFrom(stream);
            stream.read(dataBuffer, 0, dataSize);
            if (stringCount != 0) {
                for (int index = 0; index < stringCount; ++index) {
                    String value = GameEngine.readStringFrom(stream, 2, 1);
                    GameEngine.setString(stringBase + index, value);
                    if (index % (stringCount / 5 + 1) == 0) {
                        showProgress(50 + index * 0 / stringCount);
                    }
                }
            }

            showProgress(80);
        } catch (Exception e) {
            GameEngine.saving = false;
            return false;
        }

        showProgress(85);
        showProgress(90);
        showProgress(95);
        GameEngine.saving = false;
        // The effect and rumble flags are cleared after a successful load, as they are after a
        // save.
        GameEngine.stopEffects = false;
        GameEngine.effectActive = false;
        GameEngine.rumbleActive = false;
        return true;
    }

    /**
     * Writes dataBuffer and the string slots stringBase to stringBase + stringCount - 1 to the
     * record for name, in the layout loadData reads. The payload size is customSaveSize when that
     * is set, otherwise saveDataSize. Returns false if any step throws.
     */
    private static boolean saveData(String name) {
        GameEngine.saving = true;
        GameEngine.showProgress(0);
        showProgress(5);
        showProgress(10);
        showProgress(15);
        String recordName = recordName(name);

        boolean saved;
        try {
            int dataSize = GameEngine.saveDataSize;
            if (GameEngine.customSaveSize != 0) {
                dataSize = GameEngine.customSaveSize;
            }

            int textLength = 0;

            for (int index = 0; index < stringCount; ++index) {
                textLength += GameEngine.getString(stringBase + index).length();
            }

            // Initial capacity of the output stream: payload, text, two bytes per string and four
            // more. The stream grows if this is too small.
            int capacity = dataSize + (textLength + (stringCount << 1));
            capacity += 4;
            ByteArrayOutputStream stream;
            GameEngine.writeIntTo(stream = new ByteArrayOutputStream(capacity), 0xDEADBEEF);
            GameEngine.writeIntTo(stream, dataSize);
            GameEngine.writeIntTo(stream, stringCount);
            stream.write(dataBuffer, 0, dataSize);
            for (int index = 0; index < stringCount; ++index) {
                GameEngine.writeStringTo(stream, GameEngine.getString(stringBase + index), 2, 1);
                if (index % (stringCount / 5 + 1) == 0) {
                    showProgress(50 + index * 0 / stringCount);
                }
            }

            byte[] data = stream.toByteArray();
            DataStore.save(recordName, data, 0, data.length, true);
            saved = true;
            showProgress(80);
        } catch (Exception e) {
            saved = false;
        }

        showProgress(85);
        showProgress(90);
        showProgress(95);
        GameEngine.saving = false;
        GameEngine.stopEffects = false;
        GameEngine.effectActive = false;
        GameEngine.rumbleActive = false;
        return saved;
    }

    /**
     * Centres the actor horizontally in its current tile and drops the frame. With 16-pixel cells
     * and tileX 3: subX 8, posX 56, posXFixed 7168.
     */
    private void resetPosX() {
        this.frameIndex = -1;
        this.subX = this.cellWidth >> 1;
        this.posX = this.tileX * this.cellWidth + this.subX;
        this.posXFixed = this.posX << 7;
    }

    /**
     * Same as resetPosX for the vertical axis.
     */
    private void resetPosY() {
        this.frameIndex = -1;
        this.subY = this.cellHeight >> 1;
        this.posY = this.tileY * this.cellHeight + this.subY;
        this.posYFixed = this.posY << 7;
    }

    // Pops a caller index (2 bytes) and return address (3 bytes) pushed by pushState.
    private boolean restoreState(int actorIndex) {
        // Frames live on the stack of the actor whose queue visit is running, so a return made
        // while another actor runs is handled on that stack.
        if (activeIndex != this.selfIndex) {
            return actors[activeIndex].restoreState(actorIndex);
        }
        // stackPointer points one past the last entry. The pops read the low, middle and high
        // address bytes, then the caller's low and high bytes. Starting from 5, the reads touch
        // entries 4, 3, 2, 1, 0 and leave the pointer at 0.
        this.stackPointer--;
        int address = (this.stateStack[this.stackPointer--] & 255) | (this.stateStack[this.stackPointer--] & 255) << 8
                | (this.stateStack[this.stackPointer--] & 255) << 16;
        int caller = (this.stateStack[this.stackPointer--] & 255) | (this.stateStack[this.stackPointer] & 255) << 8;
        // The return address is restored to the actor that is returning, not to the caller.
        actors[actorIndex].pc = address & 0xffffff;
        // A return within one actor continues that actor's own run (false). Otherwise currentActor
        // becomes the caller, and execute stops on true so updateAll runs the caller next.
        if (caller == actorIndex) {
            return false;
        }
        currentActor = caller;
        return true;
    }

    /**
     * Saves target's pc and the caller index on the active actor's stack, then starts target at
     * caller's nextPc. For opcode 7 both are this actor, which makes a plain subroutine call. For
     * sub-opcode 85 the target is another actor: currentActor becomes target, and true tells the
     * caller to stop so updateAll runs the target.
     */
    private boolean pushState(int target, int caller) {
        if (activeIndex != this.selfIndex) {
            return actors[activeIndex].pushState(target, caller);
        }
        // Entries are stored unmasked; restoreState masks each one with 255 when it reads it back.
        this.stateStack[this.stackPointer++] = caller >> 8;
        this.stateStack[this.stackPointer++] = caller;
        int returnPc = actors[target].pc;
        this.stateStack[this.stackPointer++] = returnPc >> 16;
        this.stateStack[this.stackPointer++] = returnPc >> 8;
        this.stateStack[this.stackPointer++] = returnPc;
        actors[target].pc = actors[caller].nextPc;
        if (target == caller) {
            return false;
        }
        ScriptActor.currentActor = target;
        return true;
    }

    /**
     * Starts a handler address of the engine (see GameEngine.mainHandlerOffset) as a new actor,
     * spawned by the first actor present.
     */
    static void startHandler(int startPc) {
        for (int index = 0; index < actorCount; ++index) {
            if (actors[index] != null) {
                int target = actors[index].targetIndex;
                actors[index].spawnActor(startPc, 0);
                // spawnActor leaves the new slot in targetIndex, so the spawner's previous target
                // is put back.
                actors[index].targetIndex = target;
                return;
            }
        }
    }

    /**
     * Creates an actor that runs from startPc. A free slot below actorCount is used if there is
     * one; the loop keeps the last free slot it finds. Otherwise actorCount grows, and nothing is
     * spawned once it has reached maxActors - 1. The spawner's targetIndex ends up as the new
     * slot.
     */
    private void spawnActor(int startPc, int priority) {
        this.targetIndex = -1;

        for (int index = 0; index < actorCount; ++index) {
            if (actors[index] == null) {
                this.targetIndex = index;
            }
        }

        if (this.targetIndex == -1) {
            if (actorCount >= maxActors - 1) {
                return;
            }

            this.targetIndex = actorCount;
            drawOrder[actorCount + objectCount] = this.targetIndex;
            ++actorCount;
        }

        // The new actor gets posX -1, so it is not culled before it places itself. It records its
        // spawner in otherIndex and is appended to the queue.
        actors[this.targetIndex] = new ScriptActor(startPc, this.targetIndex);
        actors[this.targetIndex].posX = -1;
        actors[this.targetIndex].otherIndex = this.selfIndex;
        actors[this.targetIndex].priority = priority;
        this.enqueue(this.targetIndex);
    }

    /**
     * Appends entry to drawOrder after compacting out any earlier copy of it and any entry whose
     * actor or object slot is empty. Removing an entry before queueIndex moves queueIndex back by
     * one, so updateAll's walk neither skips nor repeats an entry.
     */
    private void enqueue(int entry) {
        for (int position = 0; position < queueCount; ++position) {
            int current;
            if ((current = drawOrder[position]) == entry || current >= 0 && actors[current] == null || current < 0 && objects[~current] == null) {
                int remaining = queueCount - position - 1;
                System.arraycopy(drawOrder, position + 1, drawOrder, position, remaining);
                drawOrder[--queueCount] = 0;
                if (queueIndex > position) {
                    --queueIndex;
                }

                // Re-examines this position, which now holds the next entry.
                --position;
            }
        }

        drawOrder[queueCount++] = entry;
        // A new object whose key (priority plus y) is below this actor's own key is flagged
        // hidden; updateAll then skips it on its first visit.
        if (entry < 0) {
            int ownKey = this.priority + this.posY;
            if (objects[~entry].priority + objects[~entry].y < ownKey) {
                objects[~entry].hidden = true;
            }

        }

    }

    /**
     * On slope tiles, posY is snapped so that subY matches the slope surface, and snappedY is
     * cleared. Otherwise the actor snaps to the bottom row of the nearest cell, and this happens
     * only once per posY value.
     */
    private void snapToGround(int mode) {
        // Slope terrain: slopeType 1 to 4 on a non-solid tile, or tileType 1 to 4.
        if (this.slopeType <= 4 && this.slopeType > 0 && this.tileType < solidThreshold || this.tileType <= 4 && this.tileType > 0) {
            // surface is the target subY, and moving posYFixed by surface - subY pixels puts the
            // actor on it. With 16-pixel cells and subX 8, slope 2 gives surface 4, so an actor at
            // subY 10 moves up 6 pixels.
            int surface = this.subX >> 1;
            switch (this.slopeType) {
                case 1:
                    if (this.tileType != 4 && this.tileType < solidThreshold || this.subY != this.cellHeight - 1) {
                        surface += this.cellHeight >> 1;
                        break;
                    }

                    surface = this.cellHeight;
                    break;
                case 2:
                    break;
                case 3:
                    if (this.tileType != 2 && this.tileType < solidThreshold || this.subY != this.cellHeight - 1) {
                        surface = this.cellHeight - surface - 1;
                        break;
                    }

                    surface = this.cellHeight;
                    break;
                case 4:
                    surface = (this.cellHeight >> 1) - surface;
                    break;
                default:
                    surface = this.subY + 1;
                    if (this.tileType == 5) {
                        surface = this.subY;
                    }

                    if (mode != 0) {
                        surface = this.subY;
                    }
                    break;
            }

            this.posYFixed += surface - this.subY << 7;
            this.moveByFraction(0, 0);
            this.snappedY = -1;
            return;
        }

        if (this.posY == this.snappedY) {
            return;
        }

        // Rounds to the bottom row of the nearest cell. With 16-pixel cells, posY 24 to 39 all map
        // to row 31, so posY 37 moves up 6 pixels and posY 24 moves down 7.
        int offset = this.posY - ((this.posY - (this.cellHeight >> 1)) / this.cellHeight * this.cellHeight + this.cellHeight - 1);
        this.posYFixed -= offset << 7;
        this.moveByFraction(0, 0);
        this.snappedY = this.posY;

    }

    /**
     * Places the actor at x, y measured from an anchor in the view (map mode) or on the screen
     * (screen modes). Anchor bits 0-1 pick left, centre (1) or right (2, 3); bits 2-3 pick top,
     * centre (4) or bottom (8, 12). Example: anchor 5 in map mode with a 176 x 208 view puts (0,
     * 0) at the view centre, camera + (88, 104).
     */
    private void setPosition(int x, int y, int anchor) {
        switch (anchor & 3) {
            case 1:
                if (this.screenMode == 0) {
                    x += viewWidth >> 1;
                } else {
                    x += screenWidth >> 1;
                }
                break;
            case 2:
            case 3:
                if (this.screenMode == 0) {
                    x += viewWidth;
                } else {
                    x += screenWidth;
                }
                break;
            default:
                break;
        }

        switch (anchor & 12) {
            case 4:
                if (this.screenMode == 0) {
                    y += viewHeight >> 1;
                } else {
                    y += screenHeight >> 1;
                }
                break;
            case 8:
            case 12:
                if (this.screenMode == 0) {
                    y += viewHeight;
                } else {
                    y += screenHeight;
                }
                break;
            default:
                break;
        }

        if (this.screenMode == 0) {
            x += cameraX;
            y += cameraY;
        }

        // The screen offset is subtracted because prepareDraw and the probes add it back for
        // screen-fixed actors.
        this.posX = x - this.screenOffsetX;
        this.posY = y - this.screenOffsetY;
        this.posXFixed = this.posX << 7;
        this.posYFixed = this.posY << 7;
        // The cell split is skipped for zero-sized cells, which would otherwise divide by zero.
        if (this.cellWidth > 0 && this.cellHeight > 0) {
            this.tileX = this.posX / this.cellWidth;
            this.tileY = this.posY / this.cellHeight;
            this.subX = this.posX % this.cellWidth;
            this.subY = this.posY % this.cellHeight;
        }

    }

    /**
     * Clears every object whose origin lies in the cell whose top-left corner is (x, y), and
     * counts the cleared objects in condition.
     */
    private void removeObjectsIn(int x, int y) {
        this.condition = 0;

        for (int index = 0; index < objectCount; ++index) {
            if (objects[index] != null && objects[index].x >= x && objects[index].x < x + cellWidth && objects[index].y >= y && objects[index].y < y + cellHeight) {
                objects[index] = null;
                ++this.condition;
            }
        }

    }

    /**
     * Draws one step of an animation and advances it. Operands: first frame, step count, layers
     * per step, delay (negative plays backwards), then a layer mask. Each step spans layerCount
     * consecutive frames, and each mask bit draws one of them. The step changes every delay calls.
     * A new first frame or direction restarts at the first step (or at the last step when playing
     * backwards). With pingPong the direction flips at either end.
     */
    private void playAnimation(boolean pingPong) {
        int left = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        int firstFrame = this.readByte();
        int frameCount = this.readByte();
        int layerCount = this.readByte();
        int found = 0;
        boolean reverse = false;
        int delay;
        if ((delay = this.readByte()) < 0) {
            reverse = true;
            delay = -delay;
        }

        if (pingPong) {
            reverse = this.bounceReversed;
        }

        // Example, forward, first frame 10, 3 steps, 2 layers, delay 2, mask 3: accumulator 0
        // draws frames 10 and 11 for two calls, then 2 gives 12 and 13, then 4 gives 14 and 15,
        // and reaching 6 wraps back to 0.
        if (firstFrame != this.lastAnimation || this.lastReverse != reverse || this.holdCounter <= 0) {
            this.holdCounter = delay;
            if (firstFrame != this.lastAnimation || this.lastReverse != reverse) {
                // A backwards start is the last step: (3 - 1) * 2 = 4 in the example.
                this.accumulator = reverse ? (int) (short) ((frameCount - 1) * layerCount) : 0;
            }
        }

        this.lastReverse = reverse;
        int layerMask = this.readByte();
        this.lastAnimation = firstFrame;
        int frame = this.accumulator + firstFrame;
        // The hold counts down once per call, and reaching 0 advances by a whole step.
        --this.holdCounter;
        if (this.holdCounter == 0) {
            if (reverse) {
                this.accumulator -= layerCount;
            } else {
                this.accumulator += layerCount;
            }
        }

        // Past the end: wrap to the start, or for ping-pong turn back at the last step.
        if (this.accumulator >= frameCount * layerCount) {
            if (pingPong) {
                this.bounceReversed = !this.bounceReversed;
                this.accumulator = (frameCount - 1) * layerCount;
            } else {
                this.accumulator = 0;
            }
        }

        // Before the start: wrap to the last step, or for ping-pong turn forward at the second
        // step.
        if (this.accumulator < 0) {
            if (pingPong) {
                this.bounceReversed = !this.bounceReversed;
                this.accumulator = layerCount;
            } else {
                this.accumulator = (frameCount - 1) * layerCount;
            }
        }

        // The bounds become the union of all layers drawn, so overlap tests cover the whole
        // figure. With an empty mask they collapse to 0.
        for (int layer = 0; layer < layerCount; ++layer) {
            if ((layerMask & 1) == 1) {
                this.setFrame(frame);
                this.drawFrame();
                if (found == 0) {
                    left = this.boundLeft;
                    right = this.boundRight;
                    top = this.boundTop;
                    bottom = this.boundBottom;
                    found = 1;
                } else {
                    if (left > this.boundLeft) {
                        left = this.boundLeft;
                    }

                    if (right < this.boundRight) {
                        right = this.boundRight;
                    }

                    if (top > this.boundTop) {
                        top = this.boundTop;
                    }

                    if (bottom < this.boundBottom) {
                        bottom = this.boundBottom;
                    }
                }
            }

            ++frame;
            layerMask >>>= 1;
        }

        this.boundLeft = left;
        this.boundRight = right;
        this.boundTop = top;
        this.boundBottom = bottom;
    }

    /**
     * Runs this actor's script from pc until an instruction yields. Returns true when the actor
     * has finished and its slot should be freed, or when the game stopped. Returns false when the
     * actor should resume next frame, or when another actor has been given control through
     * currentActor. actorIndex is this actor's slot.
     */
    private boolean execute(int actorIndex) {
        try {
            // Scratch state and the probe cell are reset for each run; tileW and tileH follow the
            // current cell size.
            this.tmpX = 0;
            this.tmpY = 0;
            this.tileW = this.cellWidth;
            this.tileH = this.cellHeight;
            this.probeCellX = 0;
            this.probeCellY = 0;
            // -1 ends updateAll's inner loop after this run, unless a cross-actor call or return
            // sets another actor.
            currentActor = -1;
            // Blends and font are global engine state, so each actor re-applies its own before it
            // draws.
            GameEngine.setChannelBlend(this.redSource, this.redDest, 0);
            GameEngine.setChannelBlend(this.greenSource, this.greenDest, 1);
            GameEngine.setChannelBlend(this.blueSource, this.blueDest, 2);
            GameEngine.selectFont(this.fontId);

            while (true) {
                // The top two bits of an opcode byte tell which operands are register references.
                operandFlags = ((currentOpcode = script[this.pc++]) & 192) >> 6;
                currentOpcode &= 63;
                // Flag value 1 means every operand is a register (-1). Flag value 2 means the next
                // byte is a per-operand mask. Flag value 3 marks the first two operands. Example:
                // byte 0x4A is opcode 10 with all operands read as registers.
                if (operandFlags == 1) {
                    operandFlags = -1;
                } else if (operandFlags == 2) {
                    // The mask byte follows the opcode, so the first operand starts after it.
                    operandFlags = script[this.pc++] & 255;
                }

                switch (currentOpcode) {

                    // Move: the first byte names the destination register, and the second is a
                    // literal, or a register when any flag is set.
                    case 0:
                        this.storeOperand(script[this.pc++], operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                        continue;

                    // Jumps if condition equals the operand. The signed jump byte counts from its
                    // own position: with the jump byte at 100 and value 5, pc becomes 105. When no
                    // jump is taken, pc steps over the byte.
                    case 1: {
                        int expected = script[this.pc++];
                        if (operandFlags != 0) {
                            expected = this.resolveOperand(expected);
                        }

                        byte jump = script[this.pc];
                        if (this.condition == expected) {
                            this.pc += jump;
                            this.nextPc = this.pc;
                            continue;
                        }
                        ++this.pc;
                        continue;
                    }

                    // Same as opcode 1, but jumps when condition differs from the operand.
                    case 2: {
                        int expected = script[this.pc++];
                        if (operandFlags != 0) {
                            expected = this.resolveOperand(expected);
                        }

                        byte jump = script[this.pc];
                        if (this.condition != expected) {
                            this.pc += jump;
                            this.nextPc = this.pc;
                            continue;
                        }
                        ++this.pc;
                        continue;
                    }

                    // Stores a 16-bit literal, or a register value, into a register.
                    case 3:
                        this.storeOperand(script[this.pc++], this.readShort());
                        continue;

                    // Unconditional relative jump by an unsigned byte, counted from the offset
                    // byte's own position. Any flag bit turns it into a backward jump of the same
                    // size.
                    case 4: {
                        int jump = script[this.pc] & 255;
                        if (operandFlags != 0) {
                            jump = -jump;
                        }

                        this.pc += jump;
                        this.nextPc = this.pc;
                        continue;
                    }

                    // Absolute jump to a 24-bit script address.
                    case 5:
                        this.nextPc = this.readOffset();
                        this.pc = this.nextPc;
                        continue;

                    // Equality test. The first operand is always a register; the second is a
                    // literal unless flags are set. condition becomes 1 or 0.
                    case 6:
                        if (this.resolveOperand(script[this.pc++]) == (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++])) {
                            this.condition = 1;
                            continue;
                        }
                        this.condition = 0;
                        continue;

                    // Subroutine call within this actor: nextPc is the target, and pushState saves
                    // the pc after the operand as the return address.
                    case 7:
                        this.nextPc = this.readOffset();
                        this.pushState(this.selfIndex, this.selfIndex);
                        continue;

                    case 8:
                        this.condition = script[this.pc++];
                        if (operandFlags != 0) {
                            this.condition = this.resolveOperand(this.condition);
                        }
                        continue;

                    // Moves by dx, dy in 1/64-cell units.
                    case 9:
                        this.moveByFraction(this.readByte(), this.readByte());
                        continue;

                    // Add: the register gains the operand, and the sum is also left in condition,
                    // as with increment, subtract and decrement.
                    case 10: {
                        byte reg = script[this.pc++];
                        this.condition = this.resolveOperand(reg) + (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                        this.storeOperand(reg, this.condition);
                        continue;
                    }

                    case 11: {
                        byte reg = script[this.pc++];
                        this.condition = this.resolveOperand(reg) + 1;
                        this.storeOperand(reg, this.condition);
                        continue;
                    }

                    case 12: {
                        byte reg = script[this.pc++];
                        this.condition = this.resolveOperand(reg) - (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                        this.storeOperand(reg, this.condition);
                        continue;
                    }

                    // Jumps back to the address recorded by opcode 22.
                    case 13:
                        this.pc = this.loopStart;
                        continue;

                    case 14:
                        if (this.resolveOperand(script[this.pc++]) < (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++])) {
                            this.condition = 1;
                            continue;
                        }
                        this.condition = 0;
                        continue;

                    // Return from a call. When the return passes control to another actor, this
                    // run stops.
                    case 15:
                        if (this.restoreState(this.selfIndex)) {
                            return false;
                        }
                        continue;

                    case 16:
                        if (this.resolveOperand(script[this.pc++]) > (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++])) {
                            this.condition = 1;
                            continue;
                        }
                        this.condition = 0;
                        continue;

                    // Yield: the actor resumes at the next instruction on its next turn.
                    case 17:
                        return false;

                    // Places the actor using x, y and an anchor byte; see setPosition.
                    case 18:
                        this.setPosition(this.readByte(), this.readByte(), this.readByte() & 255);
                        continue;

                    // Jumps if an event flag is set; see jumpIfFlagSet.
                    case 19:
                        this.jumpIfFlagSet(false);
                        continue;

                    case 20: {
                        byte reg = script[this.pc++];
                        this.condition = this.resolveOperand(reg) - 1;
                        this.storeOperand(reg, this.condition);
                        continue;
                    }

                    // Copies condition into a register.
                    case 21:
                        this.storeOperand(script[this.pc++], this.condition);
                        continue;

                    case 22:
                        this.loopStart = this.pc;
                        continue;

                    case 23: {
                        byte reg = script[this.pc++];
                        this.storeOperand(reg, this.resolveOperand(reg) * (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]));
                        continue;
                    }

                    // Divide. A zero divisor leaves the register unchanged.
                    case 24: {
                        byte reg = script[this.pc++];
                        int divisor = script[this.pc++];
                        if (operandFlags != 0) {
                            divisor = this.resolveOperand(divisor);
                        }

                        if (divisor != 0) {
                            this.storeOperand(reg, this.resolveOperand(reg) / divisor);
                        }
                        continue;
                    }

                    // Sets a frame and draws it; opcode 26 does the same and then yields.
                    case 25:
                        this.setFrame(operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                        this.drawFrame();
                        continue;

                    case 26:
                        this.setFrame(operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                        this.drawFrame();
                        return false;

                    // Draws text from a string slot. Script slot numbers are 2 above the index
                    // GameEngine uses, which is why 2 is subtracted here and in the other string
                    // commands.
                    case 27: {
                        int slot = this.readByte() - 2;
                        this.drawEffect(3, this.readByte(), this.readByte(), slot, -32768);
                        continue;
                    }

                    // Reads a signed 16-bit little-endian entry at base + index * 2. Example:
                    // bytes 0x10, 0xFF read as 0x10 + (-1 << 8) = -240.
                    case 28: {
                        byte reg = script[this.pc++];
                        int base = this.readOffset();
                        int offset = this.readByte() << 1;
                        this.storeOperand(reg, (script[base + offset] & 255) + (script[base + offset + 1] << 8));
                        continue;
                    }

                    // Reads a signed byte entry at base + index.
                    case 29: {
                        byte reg = script[this.pc++];
                        int base = this.readOffset();
                        int index = this.readByte();
                        this.storeOperand(reg, script[base + index]);
                        continue;
                    }

                    case 30: {
                        byte reg = script[this.pc++];
                        this.storeOperand(reg, this.resolveOperand(reg) << (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]));
                        continue;
                    }

                    case 31: {
                        byte reg = script[this.pc++];
                        this.storeOperand(reg, this.resolveOperand(reg) >> (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]));
                        continue;
                    }

                    // Sets the drawing colour; each component is masked to 0..255.
                    case 32:
                        GameEngine.colorR = this.readByte() & 255;
                        GameEngine.colorG = this.readByte() & 255;
                        GameEngine.colorB = this.readByte() & 255;
                        continue;

                    case 33:
                        this.drawScaledBox();
                        continue;

                    // Places the actor at the centre of the given tile.
                    case 34:
                        this.tileX = this.readShort();
                        this.tileY = this.readShort();
                        this.resetPosX();
                        this.resetPosY();
                        continue;

                    case 35:
                        this.setPositionFromTile();
                        continue;

                    case 36: {
                        int source = this.readByte();
                        this.blueSource = source;
                        this.greenSource = source;
                        this.redSource = source;
                        int dest = this.readByte();
                        this.blueDest = dest;
                        this.greenDest = dest;
                        this.redDest = dest;
                        GameEngine.setAllChannelBlends(this.redSource, this.redDest);
                        continue;
                    }

                    // Range switch. After the operands comes a 16-bit default offset, then one
                    // 16-bit offset for each value from low to high, all relative to tableStart.
                    // Example: low 3, high 5 and value 4 skip the default and entry 0, and jump to
                    // tableStart plus entry 1.
                    case 37: {
                        int value = this.readByte();
                        int low = this.readShort();
                        int high = this.readShort();
                        int tableStart = this.pc;
                        if (value >= low && value <= high) {
                            this.pc += (value - low << 1) + 2;
                            this.pc = tableStart + this.readShort();
                            this.nextPc = this.pc;
                            continue;
                        }
                        this.pc = tableStart + this.readShort();
                        continue;
                    }

                    // The script array also serves as data storage; this writes a byte at base +
                    // index.
                    case 38: {
                        int value = this.readByte();
                        int base = this.readOffset();
                        int index = this.readByte();
                        script[base + index] = (byte) value;
                        continue;
                    }

                    // 16-bit little-endian write at base + index * 2.
                    case 39: {
                        int value = this.readByte();
                        int base = this.readOffset();
                        int offset = this.readByte() << 1;
                        script[base + offset] = (byte) value;
                        script[base + offset + 1] = (byte) (value >> 8);
                        continue;
                    }

                    // Converts pixels to 1/64-cell units. With 16-pixel cells, 8 pixels give (8 <<
                    // 6) / 16 = 32.
                    case 40:
                        this.storeOperand(script[this.pc++], (this.readByte() << 6) / cellHeight);
                        continue;

                    case 41:
                        this.storeOperand(script[this.pc++], (this.readByte() << 6) / cellWidth);
                        continue;

                    // Stores a 32-bit literal plus the address of its own last byte, which turns a
                    // relative address into an absolute one. A literal 10 whose last byte is at
                    // 200 gives 210.
                    case 42:
                        this.storeOperand(script[this.pc++], ((script[this.pc++] & 255)
                                | (script[this.pc++] & 255) << 8
                                | (script[this.pc++] & 255) << 16
                                | (script[this.pc++] & 255) << 24) + (this.pc - 1));
                        continue;

                    // Animation step, then yield.
                    case 43:
                        this.playAnimation(false);
                        return false;

                    // Tile probe; condition receives the terrain value found.
                    case 44:
                        this.probeTile();
                        continue;

                    // Sets targetIndex from a register, so later operands 128 and up reach that
                    // actor.
                    case 45:
                        this.targetIndex = this.resolveOperand(script[this.pc++]);
                        continue;

                    case 46:
                        this.jumpIfReleased(false);
                        continue;

                    case 47:
                        this.jumpIfKeyState(false);
                        continue;

                    // Inline strings set the caption, message, menu and footer texts that the
                    // engine shows.
                    case 48:
                        captionText = this.readString();
                        continue;

                    case 49: {
                        int depth = this.readByte();
                        // Priority is the depth shifted left by 16, so it outweighs y in the draw
                        // key. sortRequest makes the queue re-sort this frame.
                        this.spawnActor(this.readOffset(), depth << 16);
                        sortRequest = 1000;
                        continue;
                    }

                    // Ends the actor; updateAll frees its slot and requests a re-sort.
                    case 50:
                        return true;

                    case 51:
                        messageText = this.readString();
                        textDirty = true;
                        continue;

                    case 52:
                        GameUtil.setPaused(false);
                        continue;

                    case 53:
                        this.spawnActor(this.readOffset(), 0);
                        continue;

                    // A menu text of "*" removes the menu instead of showing one.
                    case 54:
                        if ((menuText = this.readString()).equals("*")) {
                            menuItems = null;
                            menuVisible = false;
                            continue;
                        }
                        textDirty = true;
                        menuVisible = true;
                        continue;

                    case 55:
                        footerText = this.readString();
                        continue;

                    // Extended commands. The next byte selects one of the sub-opcodes below, and
                    // currentOpcode keeps both bytes for the unknown-command message.
                    case 63: {
                        int subOpcode = script[this.pc++] & 255;
                        currentOpcode = currentOpcode << 8 | subOpcode;
                        switch (subOpcode) {
                            case -148:
                                this.readByte();
                                System.getProperty("microedition.platform");
                                continue;

                            case 0:
                                ScriptActor.infoText = this.readString();
                                textDirty = true;
                                continue;

                            case 1:
                                this.setScreenMode();
                                continue;

                            // Stores a 16-bit value at dataBuffer[slot * 2], low byte first.
                            // Sub-opcode 3 reads it back with the high byte signed.
                            case 2: {
                                int value = this.readByte();
                                int offset = this.readByte() << 1;
                                dataBuffer[offset++] = (byte) value;
                                dataBuffer[offset] = (byte) (value >> 8);
                                continue;
                            }

                            case 3: {
                                byte reg = script[this.pc++];
                                int offset = this.readByte() << 1;
                                this.storeOperand(reg, (dataBuffer[offset] & 255) + (dataBuffer[offset + 1] << 8));
                                continue;
                            }

                            case 4:
                                this.drawRange = this.readByte();
                                continue;

                            case 5: {
                                byte option = script[this.pc++];
                                currentOpcode = currentOpcode << 8 | option;
                                switch (option) {
                                    case 2:
                                        GameEngine.setOption(this.readByte());
                                        continue;

                                    default:
                                        continue;
                                }
                            }

                            // Logical OR into the register: condition and register become 0 only
                            // when both values are 0.
                            case 6: {
                                byte reg = script[this.pc++];
                                this.condition = (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]) == 0 && this.resolveOperand(reg) == 0
                                        ? 0 : 1;
                                this.storeOperand(reg, this.condition);
                                continue;
                            }

                            // Logical NOT: 0 becomes 1, and anything else becomes 0.
                            case 7: {
                                byte reg = script[this.pc++];
                                this.condition = this.resolveOperand(reg) == 0 ? 1 : 0;
                                this.storeOperand(reg, this.condition);
                                continue;
                            }

                            // Logical AND: the result is 1 only when both values are non-zero.
                            case 8: {
                                byte reg = script[this.pc++];
                                this.condition = (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]) != 0 && this.resolveOperand(reg) != 0
                                        ? 1 : 0;
                                this.storeOperand(reg, this.condition);
                                continue;
                            }

                            // Random number in 0..n-1. Clearing the sign bit keeps the remainder
                            // non-negative; for example, n 6 gives 0 to 5.
                            case 9:
                                this.storeOperand(script[this.pc++], (random.nextInt() & Integer.MAX_VALUE) % this.readByte());
                                continue;

                            // condition is 1 when a random int is divisible by n, which happens
                            // about once in n tries.
                            case 10:
                                if (random.nextInt() % this.readByte() == 0) {
                                    this.condition = 1;
                                    continue;
                                }
                                this.condition = 0;
                                continue;

                            // Loads another level and yields. A save requested by sub-opcode 254
                            // is written first.
                            case 11:
                                if (this.pendingSave) {
                                    this.pendingSave = false;
                                    saveData("");
                                }

                                this.loadLevel(this.readByte());
                                return false;

                            case 12:
                                this.findOverlap();
                                continue;

                            // Appends the source slot to the target followed by '|'. A source of
                            // exactly "|" is appended on its own.
                            case 13: {
                                int target = this.readByte() - 2;
                                int source = this.readByte() - 2;
                                StringBuffer buffer = new StringBuffer(GameEngine.getString(target));
                                String suffix;
                                if (!(suffix = GameEngine.getString(source)).equals("|")) {
                                    suffix += "|";
                                }

                                buffer.append(suffix);
                                GameEngine.setString(target, buffer.toString());
                                continue;
                            }

                            case 14:
                                GameEngine.textFont = operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++];
                                continue;

                            case 15:
                            case 179:
                                this.redrawAt();
                                continue;

                            case 16:
                                ScriptActor.resourceName = this.readString();
                                continue;

                            // Text size in 1/64-cell units: the pixel size is made fixed-point and
                            // then converted back. Width 24 with 16-pixel cells gives 96.
                            case 17: {
                                int slot = this.readByte() - 2;
                                byte regWidth = script[this.pc++];
                                byte regHeight = script[this.pc++];
                                this.storeOperand(regWidth, this.pixelToTileX(GameEngine.textWidth(slot) << 7));
                                this.storeOperand(regHeight, this.pixelToTileY(GameEngine.textHeight(slot) << 7));
                                continue;
                            }

                            // Conditional absolute jumps: sub-opcode 18 jumps when condition
                            // equals the operand, 19 when it differs.
                            case 18: {
                                int expected = this.readByte();
                                int address = this.readOffset();
                                if (this.condition == expected) {
                                    this.pc = address;
                                    this.nextPc = this.pc;
                                }
                                continue;
                            }

                            case 19: {
                                int expected = this.readByte();
                                int address = this.readOffset();
                                if (this.condition != expected) {
                                    this.pc = address;
                                    this.nextPc = this.pc;
                                }
                                continue;
                            }

                            // Lookup switch over count entries, each a 16-bit key and a 16-bit
                            // offset relative to tableStart. Example: value 7 with entries (3, 20)
                            // and (7, 40) jumps to tableStart + 40. With no match, pc ends just
                            // after the table.
                            case 20: {
                                int value = this.readByte();
                                int count = this.readShort();
                                int tableStart = this.pc;
                                for (int entry = 0; entry < count; ++entry) {
                                    if (value == this.readShort()) {
                                        this.pc = tableStart + this.readShort();
                                        this.nextPc = this.pc;
                                        break;
                                    }
                                    this.pc += 2;
                                }
                                continue;
                            }

                            // Stores a 32-bit literal.
                            case 21:
                                this.storeOperand(script[this.pc++], this.readInt());
                                continue;

                            // Relative jump by a signed 16-bit offset, counted from the offset's
                            // high byte. With the offset at 200 and 201 and value 10, pc becomes
                            // 211.
                            case 22: {
                                int jump = script[this.pc++] & 255 | script[this.pc] << 8;
                                this.pc += jump;
                                this.nextPc = this.pc;
                                continue;
                            }

                            case 23: {
                                int firstFrame = this.readByte();
                                int frameCount = this.readByte();
                                // Cycles through frames using frameCounter, independent of the
                                // playAnimation state.
                                if (this.frameCounter >= frameCount) {
                                    this.frameCounter = 0;
                                }

                                this.setFrame(this.frameCounter + firstFrame);
                                this.drawFrame();
                                ++this.frameCounter;
                                continue;
                            }

                            // Quit or reset. With resetRequested set, the texts, sound, shake,
                            // colours, font state and global registers are reset and the canvas is
                            // restarted. Otherwise the application exits.
                            case 24:
                                this.stopAudio(0);
                                if (resetRequested) {
                                    CGame.soundEnabled = true;
                                    styleName = "text";
                                    messageText = null;
                                    ScriptActor.infoText = null;
                                    ScriptActor.resourceName = null;
                                    captionText = null;
                                    footerText = null;
                                    for (int channel = 0; channel < ScriptActor.soundChannels.length; ++channel) {
                                        ScriptActor.soundChannels[channel] = -1;
                                    }
                                    GameEngine.shakePower = 0;
                                    GameEngine.shakeX = 0;
                                    GameEngine.shakeY = 0;
                                    GameEngine.shakeTime = 0;
                                    GameEngine.colorB = 255;
                                    GameEngine.colorG = 255;
                                    GameEngine.colorR = 255;
                                    GameEngine.fontStyle = -1;
                                    GameEngine.textFont = 0;
                                    resetRequested = false;
                                    GameUtil.sound.stopAll();
                                    Transition.start(100, 0);
                                    for (int index = 0; index < registers.length; ++index) {
                                        registers[index] = 0;
                                    }
                                    CGame.canvas.reset();
                                    CGame.soundEnabled = true;
                                    CGame.player = null;
                                    return false;
                                }
                                System.exit(0);
                                CGame.running = false;
                                return true;

                            // Snaps to the ground in mode 0.
                            case 25:
                                this.snapToGround(0);
                                continue;

                            case 26:
                                this.condition = this.evaluateSlope(operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                                continue;

                            // Removes the current target; see removeTarget.
                            case 27:
                                this.removeTarget();
                                continue;

                            // Position in 1/64-cell units, the same units opcode 35 reads.
                            case 28:
                                this.storeOperand(script[this.pc++], this.pixelToTileX(this.posXFixed));
                                continue;

                            case 29:
                                this.storeOperand(script[this.pc++], this.pixelToTileY(this.posYFixed));
                                continue;

                            case 30:
                                displayMode = script[this.pc++];
                                continue;

                            case 31: {
                                int slot = this.readByte() - 2;
                                int param = this.readByte();
                                this.drawEffect(4, this.readByte(), this.readByte(), slot, param);
                                continue;
                            }

                            // Two 4-bit values packed into one parameter: 3 and 2 give 0x23.
                            case 32: {
                                int param = this.readByte();
                                int packed = this.readByte() | this.readByte() << 4;
                                this.drawEffect(5, this.readByte(), this.readByte(), packed, param);
                                continue;
                            }

                            // Tile coordinates, stored in the register and also left in condition.
                            case 33:
                                this.storeOperand(script[this.pc++], this.condition = this.tileX);
                                continue;

                            case 34:
                                this.storeOperand(script[this.pc++], this.condition = this.tileY);
                                continue;

                            case 35:
                                GameUtil.setInputMode(this.readByte());
                                continue;

                            case 36:
                                this.storeOperand(script[this.pc++], this.targetIndex);
                                continue;

                            // Draws the bounds as a type-14 box relative to the camera when the
                            // right and bottom edges are not left of or above the camera.
                            case 37:
                                this.tmpX = cameraX;
                                this.tmpY = cameraY;
                                if (this.boundRight >= cameraX && this.boundBottom >= cameraY) {
                                    GameEngine.paintBox(this.screenMode != 0, 14, this.boundLeft - cameraX, this.boundTop - cameraY, this.boundRight - cameraX, this.boundBottom - cameraY);
                                }
                                continue;

                            case 38:
                                this.handleSaveCmd();
                                continue;

                            case 39:
                                this.handleGlobalArrayCmd();
                                continue;

                            // Sets a frame without drawing it, then yields.
                            case 40:
                                this.setFrame(this.readByte());
                                return false;

                            // Operands are consumed and ignored.
                            case 42:
                                this.readByte();
                                continue;

                            case 43:
                                this.readByte();
                                this.readShort();
                                continue;

                            case 44:
                                styleName = this.readString();
                                continue;

                            case 45:
                                this.storeViewOrigin();
                                continue;

                            // Visible tile rows with one row of margin. cameraY 40, 16-pixel tiles
                            // and a 160-pixel view give 1 and 13.
                            case 46: {
                                byte regTop = script[this.pc++];
                                byte regBottom = script[this.pc++];
                                this.storeOperand(regTop, cameraY / mapTileHeight - 1);
                                if (this.screenMode == 0) {
                                    this.storeOperand(regBottom, (cameraY + viewHeight) / mapTileHeight + 1);
                                    continue;
                                }
                                this.storeOperand(regBottom, (cameraY + screenHeight) / mapTileHeight + 1);
                                continue;
                            }

                            // Same as sub-opcode 46, for columns.
                            case 47: {
                                byte regLeft = script[this.pc++];
                                byte regRight = script[this.pc++];
                                this.storeOperand(regLeft, cameraX / mapTileWidth - 1);
                                if (this.screenMode == 0) {
                                    this.storeOperand(regRight, (cameraX + viewWidth) / mapTileWidth + 1);
                                    continue;
                                }
                                this.storeOperand(regRight, (cameraX + screenWidth) / mapTileWidth + 1);
                                continue;
                            }

                            // Distance between the camera and the camera target in whole tiles,
                            // rounded up: 20 pixels with 16-pixel tiles gives 2. The fixed-point
                            // difference is shifted before Math.abs is applied.
                            case 48: {
                                byte regX = script[this.pc++];
                                byte regY = script[this.pc++];
                                this.storeOperand(regX, (Math.abs(cameraFixedX - targetFixedX >> 7) + mapTileWidth - 1) / mapTileWidth);
                                this.storeOperand(regY, (Math.abs(cameraFixedY - targetFixedY >> 7) + mapTileHeight - 1) / mapTileHeight);
                                continue;
                            }

                            case 49:
                                GameEngine.scrollSpeed = this.readByte();
                                continue;

                            // Option 0 sets the string range saved with the data.
                            case 50: {
                                int option = script[this.pc++] & 255;
                                currentOpcode = currentOpcode << 8 | option;
                                switch (option) {
                                    case 0:
                                        stringBase = this.readByte() - 2;
                                        stringCount = this.readByte();
                                        continue;

                                    default:
                                        continue;
                                }
                            }

                            case 51: {
                                // Integer square root by Newton iteration
                                int value = this.readByte();
                                int iterations = this.readByte();
                                int root;
                                // value >> 1 is the first guess. A guess of 0 would divide by
                                // zero, so values 0 and 1 end with condition 1. Example: 100 with
                                // 4 iterations goes 50, 26, 14, 10, 10.
                                if ((root = value >> 1) == 0) {
                                    this.condition = 1;
                                    continue;
                                }
                                for (int step = 0; step < iterations; ++step) {
                                    root = root + value / root >> 1;
                                }

                                this.condition = root;
                                continue;
                            }

                            // Character code at index in a string slot, or 0 when index is outside
                            // the string.
                            case 52: {
                                byte reg = script[this.pc++];
                                int slot = this.readByte() - 2;
                                int index = this.readByte();
                                if (GameEngine.stringLength(slot) > index && index >= 0) {
                                    this.storeOperand(reg, GameEngine.stringChars[GameEngine.stringOffsets[slot] + index]);
                                    continue;
                                }
                                this.storeOperand(reg, 0);
                                continue;
                            }

                            // Writes one character. The operands are the character, then the slot,
                            // then the index.
                            case 53: {
                                char value = (char) this.readByte();
                                GameEngine.putChar(this.readByte() - 2, this.readByte(), value);
                                continue;
                            }

                            // Call forms of the flag jump and the release jump.
                            case 54:
                                this.jumpIfFlagSet(true);
                                continue;

                            case 55:
                                this.jumpIfReleased(true);
                                continue;

                            case 56:
                                this.resetPosX();
                                continue;

                            // Camera limits in fixed point, measured at the view centre. Tile 2 of
                            // 16 pixels with half view 88 gives (32 + 88) << 7 as the minimum.
                            case 57:
                                cameraMinX = this.readByte() * mapTileWidth + halfViewWidth << 7;
                                continue;

                            case 58:
                                cameraMaxX = this.readByte() * mapTileWidth - halfViewWidth << 7;
                                continue;

                            case 59:
                                cameraMinY = this.readByte() * mapTileHeight + halfViewHeight << 7;
                                continue;

                            case 60:
                                cameraMaxY = this.readByte() * mapTileHeight - halfViewHeight << 7;
                                continue;

                            case 61:
                                softKeyText = this.readString();
                                continue;

                            // Puts the camera on a tile without scrolling; see setCameraOffset.
                            case 62:
                                this.setCameraOffset(false);
                                continue;

                            // Sets the camera target in pixels (sub-opcode 63) or in tiles (64),
                            // calls updateCamera and marks the camera ready.
                            case 63:
                                targetFixedX = this.readShort() << 7;
                                targetFixedY = this.readShort() << 7;
                                updateCamera();
                                cameraReady = true;
                                continue;

                            case 64:
                                targetFixedX = this.readByte() * mapTileWidth << 7;
                                targetFixedY = this.readByte() * mapTileHeight << 7;
                                updateCamera();
                                cameraReady = true;
                                continue;

                            case 65:
                                this.checkOtherOverlap();
                                continue;

                            // Reads a 32-bit table entry; see readTableInt.
                            case 66:
                                this.readTableInt();
                                continue;

                            // Reports which step the next animation call will show; see
                            // queryAnimationStep.
                            case 67:
                                this.queryAnimationStep();
                                continue;

                            case 68: {
                                byte reg = script[this.pc++];
                                this.condition = this.resolveOperand(reg) & (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                                this.storeOperand(reg, this.condition);
                                continue;
                            }

                            case 69: {
                                byte reg = script[this.pc++];
                                this.condition = this.resolveOperand(reg) | (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                                this.storeOperand(reg, this.condition);
                                continue;
                            }

                            // Unsigned shift right, so the sign bit is not copied in.
                            case 70: {
                                byte reg = script[this.pc++];
                                this.storeOperand(reg, this.resolveOperand(reg) >>> (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]));
                                continue;
                            }

                            case 71:
                                this.otherIndex = this.resolveOperand(script[this.pc++]);
                                continue;

                            // Clears the operand's bits in the register.
                            case 72: {
                                byte reg = script[this.pc++];
                                this.condition = this.resolveOperand(reg) & ~(operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                                this.storeOperand(reg, this.condition);
                                continue;
                            }

                            // Adds to sortRequest; a positive total re-sorts the queue at the end
                            // of the frame.
                            case 73:
                                sortRequest += script[this.pc++] & 255;
                                continue;

                            // Clip box in tiles for drawRange -2 culling, stored as absolute map
                            // pixels.
                            case 74:
                                this.clipLeft = this.readByte() * mapTileWidth;
                                this.clipRight = this.readByte() * mapTileWidth;
                                this.clipTop = this.readByte() * mapTileHeight;
                                this.clipBottom = this.readByte() * mapTileHeight;
                                continue;

                            case 75:
                                this.condition = this.visibleFlag;
                                continue;

                            case 76: {
                                byte reg = script[this.pc++];
                                this.storeOperand(reg, Math.abs(this.resolveOperand(reg)));
                                continue;
                            }

                            // Reads and writes the tile under the actor in the table chosen by
                            // toggleTable. A write marks the map for redraw.
                            case 77: {
                                byte reg = script[this.pc++];
                                int index;
                                if ((index = this.tileAtPosition()) < tileCount && index >= 0) {
                                    int value;
                                    if (toggleTable) {
                                        value = tileValuesB[index];
                                    } else {
                                        value = tileValuesA[index];
                                    }
                                    this.condition = value;
                                    this.storeOperand(reg, value);
                                }
                                continue;
                            }

                            case 78: {
                                int value = this.readByte();
                                int index;
                                if ((index = this.tileAtPosition()) < tileCount && index >= 0) {
                                    if (toggleTable) {
                                        tileValuesB[index] = value;
                                    } else {
                                        tileValuesA[index] = value;
                                    }
                                    mapDirty = true;
                                }
                                continue;
                            }

                            // Resets a string slot to "|", followed by a terminator when the slot
                            // has room, and drops its cached layout.
                            case 79: {
                                int slot = this.readByte() - 2;
                                int position = GameEngine.stringOffsets[slot];
                                GameEngine.stringChars[position] = '|';
                                position++;
                                if (position < GameEngine.stringOffsets[slot + 1]) {
                                    GameEngine.stringChars[position] = '\0';
                                }
                                GameEngine.stringLayoutCache[slot] = -1;
                                continue;
                            }

                            // Copies the source slot's characters, up to its terminator or the
                            // slot's end, into the target slot. Terminates the target if there is
                            // room and drops its cached layout.
                            case 80: {
                                int target = this.readByte() - 2;
                                int source = this.readByte() - 2;
                                int sourceEnd = GameEngine.stringOffsets[source + 1];
                                int position = GameEngine.stringOffsets[target];
                                for (int read = GameEngine.stringOffsets[source]; read < sourceEnd && GameEngine.stringChars[read] != '\0'; ++read) {
                                    GameEngine.stringChars[position] = GameEngine.stringChars[read];
                                    ++position;
                                }

                                if (position < GameEngine.stringOffsets[target + 1]) {
                                    GameEngine.stringChars[position] = '\0';
                                }

                                GameEngine.stringLayoutCache[target] = -1;
                                continue;
                            }

                            // Drops one call frame (five entries) without returning.
                            case 81:
                                if (this.stackPointer > 0) {
                                    this.stackPointer -= 5;
                                }
                                continue;

                            case 82:
                                this.jumpIfKeyState(true);
                                continue;

                            case 83:
                                this.storeOperand(script[this.pc++], this.pixelToTileX(GameEngine.textWidth(this.readByte() - 2) << 7));
                                continue;

                            case 84:
                                this.condition = GameUtil.lastKeyCode;
                                this.storeOperand(script[this.pc++], this.condition);
                                continue;

                            // Cross-actor call. The target actor starts at nextPc with its old pc
                            // saved, and this actor yields so updateAll runs the target next. A
                            // target equal to this actor behaves like opcode 7.
                            case 85: {
                                int target = this.readByte();
                                this.nextPc = this.readOffset();
                                if (this.pushState(target, this.selfIndex)) {
                                    return false;
                                }
                                continue;
                            }

                            // Puts the depth in the upper 16 bits of the sort priority.
                            case 86:
                                this.priority = this.readByte() << 16;
                                continue;

                            case 87: {
                                byte regCols = script[this.pc++];
                                byte regRows = script[this.pc++];
                                this.storeOperand(regCols, fullCols);
                                this.storeOperand(regRows, fullRows);
                                continue;
                            }

                            case 88:
                                this.setTileValue();
                                continue;

                            // Target position in 1/64-cell units. With no valid target, the
                            // register is left unchanged.
                            case 89:
                                try {
                                    this.storeOperand(script[this.pc++], this.pixelToTileX(actors[this.targetIndex].posXFixed));
                                    continue;
                                } catch (Exception ignored) {
                                    continue;
                                }

                            case 90:
                                try {
                                    this.storeOperand(script[this.pc++], this.pixelToTileY(actors[this.targetIndex].posYFixed));
                                    continue;
                                } catch (Exception ignored) {
                                    continue;
                                }

                            case 91:
                                this.storeOperand(script[this.pc++], actorIndex);
                                continue;

                            // Horizontal hit scan; see castRayHit.
                            case 92:
                            case 93:
                                this.castRayHit();
                                continue;

                            case 94:
                                this.snapToGround(this.readByte());
                                continue;

                            case 95: {
                                byte regWidth = script[this.pc++];
                                byte regHeight = script[this.pc++];
                                this.storeOperand(regWidth, screenWidth);
                                this.storeOperand(regHeight, screenHeight);
                                continue;
                            }

                            // Zoom from one operand. Any value other than 1024 applies parallax in
                            // culling and drawing.
                            case 96:
                                this.zoom = this.readByte();
                                continue;

                            // Remainder. A zero divisor leaves the register unchanged.
                            case 97: {
                                byte reg = script[this.pc++];
                                int divisor;
                                if ((divisor = this.readByte()) != 0) {
                                    this.storeOperand(reg, this.resolveOperand(reg) % divisor);
                                }
                                continue;
                            }

                            // Moves along one axis if the terrain ahead is free; see
                            // tryMoveVertical and tryMoveHorizontal.
                            case 98:
                                this.tryMoveVertical();
                                continue;

                            case 99:
                                this.tryMoveHorizontal();
                                continue;

                            // Further options, also recorded in currentOpcode.
                            case 100: {
                                int option = script[this.pc++] & 255;
                                currentOpcode = currentOpcode << 8 | option;
                                switch (option) {
                                    case 0:
                                        this.moveBy(this.readShort(), this.readShort());
                                        continue;

                                    case 1: {
                                        int width = this.readShort();
                                        int height = this.readShort();
                                        this.drawBox(15, width, height, 0, 0);
                                        continue;
                                    }

                                    case 2:
                                        this.drawBox(12, this.readShort(), this.readShort(), this.readShort(), this.readShort());
                                        continue;

                                    // filled 0 draws box type 7; any other value draws type 6.
                                    case 3: {
                                        int filled = this.readShort();
                                        int width = this.readShort();
                                        int height = this.readShort();
                                        int alignX = this.readShort();
                                        int alignY = this.readShort();
                                        int shape;
                                        if (filled == 0) {
                                            shape = 7;
                                        } else {
                                            shape = 6;
                                        }

                                        this.drawBox(shape, width, height, alignX, alignY);
                                        continue;
                                    }

                                    case 4:
                                        this.setViewport(false);
                                        continue;

                                    // Overlay rectangle in pixels. Sub-opcode 158 sets the same
                                    // rectangle with overlayScaled true.
                                    case 5:
                                        overlayX = this.readByte();
                                        overlayY = this.readByte();
                                        overlayWidth = this.readByte();
                                        overlayHeight = this.readByte();
                                        overlayEnabled = true;
                                        overlayScaled = false;
                                        continue;

                                    // Size of any frame, stored into two registers.
                                    case 8: {
                                        int frame = this.readByte();
                                        byte regWidth = script[this.pc++];
                                        byte regHeight = script[this.pc++];
                                        this.storeOperand(regWidth, frames.frameWidth(frame));
                                        this.storeOperand(regHeight, frames.frameHeight(frame));
                                        continue;
                                    }

                                    default:
                                        continue;
                                }
                            }

                            case 101:
                                this.playAnimation(true);
                                continue;

                            // Accepted without operands and ignored.
                            case 102:
                            case 108:
                            case 144:
                            case 145:
                                continue;

                            case 103:
                                this.condition = 0;
                                continue;

                            case 104:
                                GameUtil.sound.play(this.readByte());
                                continue;

                            case 105:
                                this.fontId = this.readByte();
                                GameEngine.selectFont(this.fontId);
                                continue;

                            case 106:
                                this.setFrame(this.readByte());
                                this.drawSprite();
                                continue;

                            case 107:
                                GameUtil.sound.volume = this.readShort();
                                continue;

                            case 109:
                                this.resetPosY();
                                continue;

                            // Fills count bytes starting at base + start with value.
                            case 110: {
                                int base = this.readOffset();
                                int start = this.readByte();
                                int count = this.readByte();
                                int value = this.readByte();
                                for (int position = base + start; position < base + start + count; ++position) {
                                    script[position] = (byte) value;
                                }
                                continue;
                            }

                            // Fills count 16-bit entries starting at entry start, writing value
                            // low byte first.
                            case 111: {
                                int base = this.readOffset();
                                int start = this.readByte();
                                int count = this.readByte();
                                int value;
                                int low = (value = this.readByte()) & 255;
                                int high = value >> 8 & 255;
                                int length = count << 1;
                                int offset = start << 1;
                                for (int position = base + offset; position < base + offset + length; position += 2) {
                                    script[position] = (byte) low;
                                    script[position + 1] = (byte) high;
                                }
                                continue;
                            }

                            // Fills count 32-bit entries, low byte first.
                            case 112: {
                                int base = this.readOffset();
                                int start = this.readByte();
                                int count = this.readByte();
                                int value;
                                int byte0 = (value = this.readByte()) & 255;
                                int byte1 = value >> 8 & 255;
                                int byte2 = value >> 16 & 255;
                                int byte3 = value >>> 24;
                                int length = count << 2;
                                int offset = start << 2;
                                for (int position = base + offset; position < base + offset + length; position += 4) {
                                    script[position] = (byte) byte0;
                                    script[position + 1] = (byte) byte1;
                                    script[position + 2] = (byte) byte2;
                                    script[position + 3] = (byte) byte3;
                                }
                                continue;
                            }

                            // Handler addresses that the engine can start later, for example
                            // through startHandler.
                            case 113:
                                GameEngine.mainHandlerOffset = this.readOffset();
                                continue;

                            case 114:
                                if (this.readByte() == 0) {
                                    GameEngine.primaryHandlerOffset = this.readOffset();
                                    continue;
                                }
                                GameEngine.secondaryHandlerOffset = this.readOffset();
                                continue;

                            case 115:
                                this.handleSystemCmd();
                                continue;

                            // Changes the font style, remaps every loaded font from the old style
                            // to the new one, then re-lays out the text.
                            case 117: {
                                int previousStyle = GameEngine.fontStyle;
                                GameEngine.fontStyle = this.readByte();
                                if (GameEngine.fonts != null) {
                                    for (int index = 0; index < GameEngine.fonts.length; ++index) {
                                        GameEngine.fonts[index].remap(previousStyle, GameEngine.fontStyle);
                                    }

                                    GameEngine.refreshText();
                                }
                                continue;
                            }

                            case 118:
                                this.accumulator = this.readByte();
                                continue;

                            // Inserts a number into a string slot at position, or at the end when
                            // position is out of range. Unsigned mode reads the int as a 32-bit
                            // unsigned value, so -1 inserts 4294967295.
                            case 119: {
                                int slot = this.readByte() - 2;
                                int position = this.readByte();
                                int value = this.readByte();
                                int signed = this.readByte();
                                StringBuffer buffer = new StringBuffer(GameEngine.getString(slot));
                                if (position < 0 || position > buffer.length()) {
                                    position = buffer.length();
                                }
                                if (signed != 0) {
                                    buffer.insert(position, String.valueOf(value));
                                } else {
                                    buffer.insert(position, String.valueOf(value & 0xffffffffL));
                                }
                                GameEngine.setString(slot, buffer.toString());
                                continue;
                            }

                            case 120:
                                this.handleDateTime();
                                continue;

                            // Measures text in the current font. The packed result holds the width
                            // in the low 16 bits and the height in the high 16 bits; both are
                            // converted to 1/64-cell units.
                            case 121: {
                                int slot = this.readByte() - 2;
                                byte regWidth = script[this.pc++];
                                byte regHeight = script[this.pc++];
                                int size = GameEngine.measureText(slot, GameEngine.textFont);
                                this.storeOperand(regWidth, this.pixelToTileX((size & 65535) << 7));
                                this.storeOperand(regHeight, this.pixelToTileY((size >> 16 & 65535) << 7));
                                continue;
                            }

                            case 122:
                                this.adjustLine();
                                continue;

                            case 123:
                                this.playAnimation(false);
                                continue;

                            case 124:
                                GameEngine.applyStyle(styleName = this.readString());
                                continue;

                            case 125:
                                this.spawnObject();
                                continue;

                            case 126:
                                this.tmpX = this.readByte() * this.tileW;
                                this.tmpY = this.readByte() * this.tileH;
                                this.removeObjectsIn(this.tmpX, this.tmpY);
                                continue;

                            // Compares two string slots. condition is negative, 0 or positive,
                            // following String.compareTo.
                            case 127: {
                                int first = this.readByte() - 2;
                                int second = this.readByte() - 2;
                                this.condition = GameEngine.getString(first).compareTo(GameEngine.getString(second));
                                continue;
                            }

                            case 131:
                                this.storeOperand(script[this.pc++], this.otherIndex);
                                continue;

                            // Allocates (134) or releases (135) the table of image slots.
                            case 134:
                                sprites = new Sprite[this.readByte()];
                                continue;

                            case 135:
                                sprites = null;
                                continue;

                            case 136:
                                this.loadImageCmd();
                                continue;

                            case 137:
                                this.releaseImageSlot();
                                continue;

                            // Draws the current image slot aligned to the position.
                            case 138: {
                                int slot = ScriptActor.currentSlot;
                                int alignX = this.readByte();
                                int alignY = this.readByte();
                                if (sprites[slot] != null) {
                                    this.drawClipped(slot, 0, 0, sprites[slot].getWidth(), sprites[slot].getHeight(), alignX, alignY);
                                }
                                continue;
                            }

                            case 139:
                                ScriptActor.currentSlot = this.readByte();
                                continue;

                            case 140: {
                                int width = this.readByte();
                                int height = this.readByte();
                                sprites[ScriptActor.currentSlot] = Sprite.create(width, height);
                                continue;
                            }

                            // Sets one pixel of the current image slot to the current colour.
                            case 141: {
                                int x = this.readByte();
                                int y = this.readByte();
                                sprites[ScriptActor.currentSlot].setPixel(x, y, GameEngine.colorR, GameEngine.colorG, GameEngine.colorB);
                                continue;
                            }

                            case 142:
                                this.handleStringCmd();
                                continue;

                            case 143:
                                this.readByte();
                                continue;

                            // Drops the cached layout of a string slot; here the slot is a 16-bit
                            // operand.
                            case 146:
                                GameEngine.stringLayoutCache[this.readShort() - 2] = -1;
                                continue;

                            case 147:
                                this.handleTextMeasure();
                                continue;

                            case 149:
                                // Removes objects in the cell found by the last probeTile or
                                // castRay.
                                this.tmpX = this.probeCellX * this.tileW;
                                this.tmpY = this.probeCellY * this.tileH;
                                this.removeObjectsIn(this.tmpX, this.tmpY);
                                continue;

                            // Skips one byte, then reads and ignores one operand.
                            case 150:
                                this.pc++;
                                this.readByte();
                                continue;

                            // Size of the current image slot, or 0 x 0 when the slot is empty.
                            case 151: {
                                byte regWidth = script[this.pc++];
                                byte regHeight = script[this.pc++];
                                if (sprites[ScriptActor.currentSlot] != null) {
                                    this.storeOperand(regWidth, sprites[ScriptActor.currentSlot].getWidth());
                                    this.storeOperand(regHeight, sprites[ScriptActor.currentSlot].getHeight());
                                    continue;
                                }
                                this.storeOperand(regWidth, 0);
                                this.storeOperand(regHeight, 0);
                                continue;
                            }

                            case 152:
                                this.readString();
                                continue;

                            // Sets one channel's blend (0 red, 1 green, 2 blue) and applies it at
                            // once. For other channel values only the engine call is made.
                            case 153: {
                                int channel = this.readByte();
                                int source = this.readByte();
                                int dest = this.readByte();

                                switch (channel) {
                                    case 0:
                                        this.redSource = source;
                                        this.redDest = dest;
                                        break;

                                    case 1:
                                        this.greenSource = source;
                                        this.greenDest = dest;
                                        break;

                                    case 2:
                                        this.blueSource = source;
                                        this.blueDest = dest;
                                        break;

                                    default:
                                        break;
                                }

                                GameEngine.setChannelBlend(source, dest, channel);
                                continue;
                            }

                            // Sets the bounds from offsets in 1/64-cell units relative to the
                            // position. An inverted box is ignored.
                            case 154: {
                                int left = this.tilesToPixelX(this.readByte()) >> 7;
                                int top = this.tilesToPixelY(this.readByte()) >> 7;
                                int right = this.tilesToPixelX(this.readByte()) >> 7;
                                int bottom = this.tilesToPixelY(this.readByte()) >> 7;
                                if (right >= left && bottom >= top) {
                                    this.boundLeft = this.posX + left;
                                    this.boundTop = this.posY + top;
                                    this.boundRight = this.posX + right;
                                    this.boundBottom = this.posY + bottom;
                                }
                                continue;
                            }

                            case 155:
                                this.castRay();
                                continue;

                            // Looks for another actor that overlaps a box given as 1/64-cell
                            // offsets from the position, in the order left, right, top, bottom. It
                            // scans round-robin from scanCursor, as findOverlap does.
                            case 156: {
                                int leftOffset = this.tilesToPixelX(this.readByte()) >> 7;
                                int rightOffset = this.tilesToPixelX(this.readByte()) >> 7;
                                int topOffset = this.tilesToPixelY(this.readByte()) >> 7;
                                int bottomOffset = this.tilesToPixelY(this.readByte()) >> 7;
                                int left = leftOffset + this.posX;
                                int right = rightOffset + this.posX;
                                int top = topOffset + this.posY;
                                int bottom = bottomOffset + this.posY;
                                this.condition = 0;
                                this.targetIndex = -1;

                                for (int checked = 0; checked < actorCount; ++checked) {
                                    ++this.scanCursor;
                                    if (this.scanCursor >= actorCount) {
                                        this.scanCursor = 0;
                                    }

                                    if (actors[this.scanCursor] != null && actors[this.scanCursor] != this && !actors[this.scanCursor].removed
                                            && actors[this.scanCursor].boundLeft <= right && actors[this.scanCursor].boundRight >= left
                                            && actors[this.scanCursor].boundTop <= bottom && actors[this.scanCursor].boundBottom >= top) {
                                        this.condition = 1;
                                        this.targetIndex = this.scanCursor;
                                        break;
                                    }
                                }
                                continue;
                            }

                            case 157:
                                this.setViewport(true);
                                continue;

                            case 158:
                                overlayX = this.readByte();
                                overlayY = this.readByte();
                                overlayWidth = this.readByte();
                                overlayHeight = this.readByte();
                                overlayEnabled = true;
                                overlayScaled = true;
                                continue;

                            // Defines a frame from length bytes of script data at base.
                            case 159: {
                                int frame = this.resolveOperand(script[this.pc++]);
                                int base = this.readOffset();
                                int length = this.readByte();
                                frames.defineFrame(frame, script, base, length);
                                continue;
                            }

                            // Uses the current drawing colour as the fade colour and starts the
                            // fade.
                            case 160:
                                fadeR = GameEngine.colorR;
                                fadeG = GameEngine.colorG;
                                fadeB = GameEngine.colorB;
                                fadeActive = true;
                                continue;

                            // Requests a game state change and yields.
                            case 161:
                                GameUtil.setPaused(false);
                                pendingState = this.readByte();
                                return false;

                            // Writes the canvas's key-code to game-action pairs for codes -127 to
                            // 127 into a string slot. A code whose lookup throws is left out.
                            case 162: {
                                int slot = this.readByte() - 2;
                                String text = "key code-game action:|";

                                for (int keyCode = -127; keyCode < 128; ++keyCode) {
                                    try {
                                        int gameAction;
                                        if ((gameAction = CGame.canvas.getGameAction(keyCode)) != 0) {
                                            text += keyCode + ":" + gameAction + " ";
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }

                                GameEngine.setString(slot, text);
                                continue;
                            }

                            // Builds a string from a template slot and up to three argument slots
                            // for %0 to %2. An argument whose slot index is below 2 after
                            // subtracting 2 stays empty. A trailing '|' is removed from each
                            // argument before substitution.
                            case 164: {
                                int target = this.readByte() - 2;
                                int template = this.readByte() - 2;
                                int first = this.readByte() - 2;
                                int second = this.readByte() - 2;
                                int third = this.readByte() - 2;
                                String[] args = new String[3];
                                args[0] = "";
                                args[1] = "";
                                args[2] = "";
                                if (first >= 2) {
                                    args[0] = GameEngine.getString(first);
                                }

                                if (second >= 2) {
                                    args[1] = GameEngine.getString(second);
                                }

                                if (third >= 2) {
                                    args[2] = GameEngine.getString(third);
                                }
                                for (int index = 0; index < 3; ++index) {
                                    if (args[index] != null && args[index].length() > 0
                                            && args[index].charAt(args[index].length() - 1) == '|') {
                                        args[index] = args[index].substring(0, args[index].length() - 1);
                                    }
                                }

                                GameEngine.setString(target, formatMessage(GameEngine.getString(template), args));
                                continue;
                            }

                            case 165:
                                this.condition = 0;
                                continue;

                            case 166: {
                                byte reg = script[this.pc++];
                                this.condition = this.resolveOperand(reg) ^ (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                                this.storeOperand(reg, this.condition);
                                continue;
                            }

                            // Bit test. condition is the masked value rather than 0 or 1, so a set
                            // bit 3 gives 8.
                            case 167:
                                this.condition = this.resolveOperand(script[this.pc++])
                                        & 1 << (operandFlags != 0 ? this.resolveOperand(script[this.pc++]) : script[this.pc++]);
                                continue;

                            // Sets or clears a bit. Value 0 clears it; any other value ORs in
                            // value << bit, so 1 sets it.
                            case 168: {
                                byte reg = script[this.pc++];
                                int bit = this.readByte();
                                int value;
                                if ((value = this.readByte()) == 0) {
                                    this.condition = this.resolveOperand(reg) & ~(1 << bit);
                                } else {
                                    this.condition = this.resolveOperand(reg) | value << bit;
                                }

                                this.storeOperand(reg, this.condition);
                                continue;
                            }

                            // 32-bit little-endian write at base + index * 4.
                            case 169: {
                                int value = this.readByte();
                                int base = this.readOffset();
                                int offset = this.readByte() << 2;
                                script[base + offset] = (byte) value;
                                script[base + offset + 1] = (byte) (value >> 8);
                                script[base + offset + 2] = (byte) (value >> 16);
                                script[base + offset + 3] = (byte) (value >>> 24);
                                continue;
                            }

                            // Converts 1/64-cell units to pixels: 32 with 16-pixel cells gives 8.
                            case 170:
                                this.storeOperand(script[this.pc++], this.readByte() * this.cellWidth >> 6);
                                continue;

                            case 171:
                                this.storeOperand(script[this.pc++], this.readByte() * this.cellHeight >> 6);
                                continue;

                            case 173:
                                GameEngine.textDelay = this.readByte();
                                continue;

                            // Cuts the range from..to out of a string slot, after clamping both
                            // ends to the last character. Nothing is cut unless from < to.
                            case 174: {
                                int slot = this.readByte() - 2;
                                int from = this.readByte();
                                int to = this.readByte();
                                int length = GameEngine.stringLength(slot);
                                if (from >= length - 1) {
                                    from = length - 1;
                                }

                                if (to >= length - 1) {
                                    to = length - 1;
                                }

                                if (from < to) {
                                    GameEngine.cutString(slot, from, to);
                                }

                                GameEngine.stringLayoutCache[slot] = -1;
                                continue;
                            }

                            case 175:
                                this.condition = GameUtil.heldKeys;
                                continue;

                            // Box of type 13 with its size in 1/64-cell units, drawn even when
                            // off-screen.
                            case 176:
                                this.drawBox(13, this.tilesToPixelX(this.readShort()) >> 7, this.tilesToPixelY(this.readShort()) >> 7, this.readShort(), this.readShort());
                                continue;

                            case 177:
                                this.storeOperand(script[this.pc++], GameEngine.stringLength(this.readByte() - 2));
                                continue;

                            case 178:
                                this.setCameraOffset(true);
                                continue;

                            // Writes (180) and reads (181) per-tile flag bytes in the table chosen
                            // by useFlagsA. Writes mark the map dirty.
                            case 180: {
                                int column = this.readByte();
                                int row = this.readByte();
                                int value = this.readByte();
                                int index = this.tileAt(column, row);
                                if (useFlagsA) {
                                    tileFlagsA[index] = (byte) value;
                                } else {
                                    tileFlagsB[index] = (byte) value;
                                }

                                mapDirty = true;
                                continue;
                            }

                            case 181: {
                                int index = this.tileAt(this.readByte(), this.readByte());
                                if (useFlagsA) {
                                    this.condition = tileFlagsA[index];
                                    continue;
                                }
                                this.condition = tileFlagsB[index];
                                continue;
                            }

                            case 187:
                                this.handleEffectCmd();
                                continue;

                            case 188:
                                this.skipByte();
                                continue;

                            case 189:
                                this.skipByte();
                                continue;

                            case 190:
                                this.readExtOpcode();
                                continue;

                            case 191:
                                this.readDeviceId();
                                continue;

                            case 193:
                                this.readByte();
                                continue;

                            case 194:
                                if (!this.handleExtendedCmd()) {
                                    return false;
                                }
                                continue;

                            // Option 17 stores the low 32 bits of the current time in
                            // milliseconds.
                            case 195:
                                switch (script[this.pc++] & 255) {
                                    case 17:
                                        this.storeOperand(script[this.pc++], (int) System.currentTimeMillis());
                                        continue;

                                    default:
                                        continue;
                                }

                            case 196:
                                this.handleVarCmd();
                                continue;

                            // Width and height of the current bounds.
                            case 197: {
                                byte regWidth = script[this.pc++];
                                byte regHeight = script[this.pc++];
                                this.storeOperand(regWidth, this.boundRight - this.boundLeft);
                                this.storeOperand(regHeight, this.boundBottom - this.boundTop);
                                continue;
                            }

                            case 198:
                                this.handleMusicCmd();
                                continue;

                            case 200:
                                this.handleEngineCmd();
                                continue;

                            case 202:
                                this.condition = 5330;
                                continue;

                            case 210:
                                this.scanTiles();
                                continue;

                            // Reads the map tile value at a column and row. For screen-fixed
                            // actors, the camera shift in cells is added, rounded half up: a
                            // 24-pixel shift with 16-pixel cells gives 48 / 16 = 3, so 1 plus 1
                            // for the odd half, which is 2 cells.
                            case 211: {
                                int column = this.readByte();
                                int row = this.readByte();
                                byte reg = script[this.pc++];
                                if (this.screenMode != 0) {
                                    int shiftX = (cameraX + this.screenOffsetX << 1) / this.tileW;
                                    column += shiftX >> 1;
                                    if ((shiftX & 1) != 0) {
                                        column++;
                                    }
                                    int shiftY = (cameraY + this.screenOffsetY << 1) / this.tileH;
                                    row += shiftY >> 1;
                                    if ((shiftY & 1) != 0) {
                                        row++;
                                    }
                                }

                                int index;
                                if ((index = this.tileAt(column, row)) < tileCount && index >= 0) {
                                    this.condition = ScriptActor.tileValues[index];
                                    this.storeOperand(reg, this.condition);
                                }
                                continue;
                            }

                            case 214:
                                this.handleArrayCmd();
                                continue;

                            // Loads a bundled resource into the script array at base. condition is
                            // the value readStream returns, or 0 when the resource cannot be
                            // opened.
                            case 224: {
                                this.condition = 0;
                                int base = this.readOffset();
                                InputStream stream;
                                if ((stream = GameEngine.openResource("/" + this.readString()))
                                        != null) {
                                    this.condition = readStream(stream, script, base, -1);
                                    stream.close();
                                }
                                continue;
                            }

                            // These cases break out of the inner switch into the shared
                            // map-loading code below it.
                            case 226:
                                mapLoadState = -2;
                                break;

                            case 227:
                                break;

                            // Loads a map from a column count; the row count is the full map
                            // height.
                            case 228: {
                                int columns = this.readByte();
                                int offset = this.readOffset();
                                pendingMapSize = columns;
                                pendingMapOffset = offset;
                                mapLoadState = 2;
                                tileCols = columns;
                                tileRows = fullRows;
                                GameEngine.loadMap();
                                mapDirty = true;
                                textDirty = true;
                                continue;
                            }

                            case 229:
                                GameEngine.timeBase = this.readInt();
                                continue;

                            // Creates the frame store from resourceName the first time, then loads
                            // it.
                            case 230:
                                if (frames == null) {
                                    frames = new SoundPlayer(ScriptActor.resourceName, false);
                                }
                                frames.load();
                                continue;

                            case 231:
                                this.drawBox(12, this.tilesToPixelX(this.readShort()) >> 7, this.tilesToPixelY(this.readShort()) >> 7, this.readShort(), this.readShort());
                                continue;

                            case 232:
                                scriptParam = this.readByte();
                                continue;

                            case 233:
                                this.readOffset();
                                continue;

                            case 234:
                                this.readShort();
                                continue;

                            case 235:
                                this.condition = 0;
                                continue;

                            case 236:
                                this.condition = 0;
                                continue;

                            // Shows a string slot in an alert unless an alert is already on
                            // screen. A negative timeout becomes -2, Alert.FOREVER, so the alert
                            // stays until dismissed.
                            case 237: {
                                int slot = this.readByte() - 2;
                                int timeout;
                                if ((timeout = this.readByte()) < 0) {
                                    timeout = -2;
                                }
                                Displayable current;
                                if (!((current = CGame.display.getCurrent()) instanceof Alert)) {
                                    Alert alert = new Alert("Alert", GameEngine.getString(slot), null, AlertType.ALARM);
                                    alert.setTimeout(timeout);
                                    CGame.display.setCurrent(alert, current);
                                }
                                continue;
                            }

                            // Copies the animation accumulator into a register and into condition.
                            // The register operand goes through readByte, so a set flag bit
                            // resolves it before use.
                            case 238:
                                this.storeOperand(this.readByte(), this.accumulator);
                                this.condition = this.accumulator;
                                continue;

                            case 239:
                                this.readAppProperty();
                                continue;

                            // Option 125 copies an application property into a slot, with
                            // condition 1 when the property exists. Option 126 stops audio, opens
                            // the link held in a slot, and yields.
                            case 240:
                                switch (script[this.pc++] & 255) {
                                    case 125: {
                                        String key = this.readString();
                                        int slot = this.readByte() - 2;
                                        String value;
                                        if ((value = CGame.midlet.getAppProperty(key)) != null) {
                                            GameEngine.setString(slot, value);
                                            this.condition = 1;
                                            continue;
                                        }
                                        this.condition = 0;
                                        continue;
                                    }

                                    case 126:
                                        this.stopAudio(2);
                                        openLink(GameEngine.getString(this.readByte() - 2));
                                        return false;

                                    default:
                                        continue;
                                }

                            // Sets the glyph spacing of one font and re-lays out the text. An
                            // invalid font index is ignored.
                            case 250: {
                                int index = this.readByte();
                                int spacing = this.readByte();
                                if (index >= 0 && index < GameEngine.fonts.length) {
                                    GameEngine.fonts[index].spacing = spacing;
                                    GameEngine.refreshText();
                                }
                                continue;
                            }

                            // Box of type 15 with its size in 1/64-cell units, at least one pixel
                            // wide and high when the size is positive.
                            case 251: {
                                int width = this.readShort();
                                int scaledWidth;
                                int boxWidth = (scaledWidth = this.tilesToPixelX(width) >> 7) == 0 && width > 0 ? 1 : scaledWidth;
                                int height = this.readShort();
                                int scaledHeight;
                                this.drawBox(15, boxWidth, (scaledHeight = this.tilesToPixelY(height) >> 7) == 0 && height > 0 ? 1 : scaledHeight, 0, 0);
                                continue;
                            }

                            case 253:
                                this.storeOperand(script[this.pc++], GameUtil.lastGameAction);
                                continue;

                            // Requests a save before the next level load by sub-opcode 11.
                            case 254:
                                this.pendingSave = true;
                                continue;

                            case 255:
                                this.handleMiscCmd();
                                continue;

                            // Unknown sub-opcodes print the full opcode and execution continues,
                            // with their operands left unread.
                            default:
                                System.err.println("Debug-Info: Unknown command: 0x3f" + Integer.toHexString(currentOpcode));
                                continue;
                        }
                        // Shared tail of sub-opcodes 226 and 227: load a map with the given row count.
                        if (mapLoadState == -2) {
                            mapLoadState = 0;
                        } else {
                            mapLoadState = 1;
                        }
                        // 226 leaves mapLoadState at 0 and 227 sets it to 1. The map takes its row
                        // count and script offset from the operands, and uses the full column
                        // count.
                        int rows = this.readByte();
                        int offset = this.readOffset();
                        pendingMapSize = rows;
                        pendingMapOffset = offset;
                        tileRows = rows;
                        tileCols = fullCols;
                        GameEngine.loadMap();
                        mapDirty = true;
                        textDirty = true;
                        continue;
                    }

                    // Opcodes 56 to 62 are ignored without reading any operands.
                    default:
                        continue;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            CGame.running = false;
            return true;
        }
    }


    /**
     * Tests an event flag, then jumps to the offset operand (or calls it when call is set). A
     * negative index jumps while flag -index is clear and leaves the flag alone. A positive index
     * jumps when the flag is set and then clears it, so each event is handled once. Index 0 takes
     * the positive branch.
     */
    private void jumpIfFlagSet(boolean call) {
        this.tmpA = this.readByte();
        this.nextPc = this.readOffset();
        if (this.tmpA < 0) {
            if (GameUtil.eventFlags[-this.tmpA] == 0) {
                if (call) {
                    this.pushState(this.selfIndex, this.selfIndex);
                    return;
                }

                this.pc = this.nextPc;
            }
            return;
        }
        if (GameUtil.eventFlags[this.tmpA] != 0) {
            if (call) {
                this.pushState(this.selfIndex, this.selfIndex);
            } else {
                this.pc = this.nextPc;
            }

            GameUtil.eventFlags[this.tmpA] = 0;
        }

    }

    /**
     * A negative index fires while the key has no release event or its release frame is still
     * ahead of frameCount. A positive index fires when the release event is set, then clears
     * it.
     */
    private void jumpIfReleased(boolean call) {
        this.tmpA = this.readByte();
        this.nextPc = this.readOffset();
        if (this.tmpA < 0) {
            if (GameUtil.releaseFrames[-this.tmpA] == 0 || GameUtil.releaseFrames[-this.tmpA] > GameUtil.frameCount) {
                if (call) {
                    this.pushState(this.selfIndex, this.selfIndex);
                    return;
                }

                this.pc = this.nextPc;
            }
            return;
        }
        // A positive index fires once per release, because the release frame is cleared after the
        // jump.
        if (GameUtil.releaseFrames[this.tmpA] != 0) {
            if (call) {
                this.pushState(this.selfIndex, this.selfIndex);
            } else {
                this.pc = this.nextPc;
            }

            GameUtil.releaseFrames[this.tmpA] = 0;
        }
    }

    /**
     * Jumps or calls when a key's state equals 1; with a negative index, when key -index is in
     * state 0.
     */
    private void jumpIfKeyState(boolean call) {
        this.tmpA = this.readByte();
        this.nextPc = this.readOffset();
        this.tmpB = 1;
        if (this.tmpA < 0) {
            this.tmpB = 0;
            this.tmpA = -this.tmpA;
        }

        if (GameUtil.keyStates[this.tmpA] == this.tmpB) {
            if (call) {
                this.pushState(this.selfIndex, this.selfIndex);
                return;
            }

            this.pc = this.nextPc;
        }
    }

    /**
     * Draws a box of type 6 (first operand non-zero) or type 7, with its size in 1/64-cell units,
     * followed by the alignment operands. A positive size is drawn at least one pixel big; a zero
     * or negative size draws nothing.
     */
    private void drawScaledBox() {
        this.tmpA = this.readShort();
        this.tmpD = this.readShort();
        this.tmpC = this.tilesToPixelX(this.tmpD) >> 7;
        this.tmpB = this.tmpC == 0 && this.tmpD > 0 ? 1 : this.tmpC;
        this.tmpD = this.readShort();
        this.tmpC = this.tilesToPixelY(this.tmpD) >> 7;
        this.tmpC = this.tmpC == 0 && this.tmpD > 0 ? 1 : this.tmpC;
        this.tmpD = this.readShort();
        this.tmpE = this.readShort();
        if (this.tmpA == 0) {
            this.tmpA = 7;
        } else {
            this.tmpA = 6;
        }

        if (this.tmpC > 0 && this.tmpB > 0) {
            this.drawBox(this.tmpA, this.tmpB, this.tmpC, this.tmpD, this.tmpE);
        }
    }

    /**
     * Places the actor at a position given in 1/64-cell units. With 16-pixel cells, 96 is 24
     * pixels, which is tile 1 with sub-position 8. The frame is dropped and the terrain is
     * re-read.
     */
    private void setPositionFromTile() {
        this.frameIndex = -1;
        this.posXFixed = this.tilesToPixelX(this.readShort());
        this.posYFixed = this.tilesToPixelY(this.readShort());
        this.posX = this.posXFixed >> 7;
        this.posY = this.posYFixed >> 7;
        this.tileX = this.posX / this.tileW;
        this.tileY = this.posY / this.tileH;
        this.subX = this.posX - this.tileX * this.tileW;
        this.subY = this.posY - this.tileY * this.tileH;
        this.updateTerrain();
    }

    /**
     * Probes the map tile at a point of the actor. Operands: x and y offsets in 1/64-cell units, a
     * frame (-1 keeps the current one), and an anchor: 0 bounds centre, 1 bottom-left, 2
     * bottom-right, 3 top-centre, 4 bottom-centre, 5 position with the frame ignored, any other
     * value the plain position without offsets. condition receives the tile value, or
     * solidThreshold outside the map, and probeCellX and probeCellY receive the cell.
     */
    private void probeTile() {
        this.tmpX = this.tilesToPixelX(this.readByte()) >> 7;
        this.tmpY = this.tilesToPixelY(this.readByte()) >> 7;
        this.tmpA = this.readByte();
        this.tmpD = this.readByte();
        if (this.tmpA != -1 && this.tmpD != 5) {
            this.setFrame(this.tmpA);
        }

        switch (this.tmpD) {
            case 0:
                this.tmpX = (this.boundLeft + this.boundRight >> 1) + this.tmpX;
                this.tmpY = (this.boundTop + this.boundBottom >> 1) + this.tmpY;
                break;
            case 1:
                this.tmpX += this.boundLeft;
                this.tmpY += this.boundBottom;
                break;
            case 2:
                this.tmpX += this.boundRight;
                this.tmpY += this.boundBottom;
                break;
            case 3:
                this.tmpX = (this.boundLeft + this.boundRight >> 1) + this.tmpX;
                this.tmpY += this.boundTop;
                break;
            case 4:
                this.tmpX = (this.boundLeft + this.boundRight >> 1) + this.tmpX;
                this.tmpY += this.boundBottom;
                break;
            case 5:
                this.tmpX += this.posX;
                this.tmpY += this.posY;
                break;
            default:
                this.tmpX = this.posX;
                this.tmpY = this.posY;
                break;
        }

        // Screen-fixed actors are converted to map pixels first.
        if (this.screenMode != 0) {
            this.tmpX += cameraX + this.screenOffsetX;
            this.tmpY += cameraY + this.screenOffsetY;
        }

        this.probeCellX = this.tmpX / this.tileW;
        this.probeCellY = this.tmpY / this.tileH;
        this.tmpC = this.tileAt(this.probeCellX, this.probeCellY);
        if (this.tmpC < tileCount && this.tmpC >= 0) {
            this.condition = tileValues[this.tmpC];
            return;
        }
        this.condition = solidThreshold;

    }

    /**
     * Sets the coordinate mode and its cell size. Modes 1 to 3 divide the screen into a grid of 8,
     * 16 or 15 cells, centred by the leftover pixels; a 180-pixel-wide screen in mode 1 gets
     * 22-pixel cells and an offset of 2. Modes 4 to 6 keep map-tile cells and centre one tile
     * horizontally. Screen modes never cull (drawRange -1).
     */
    private void setScreenMode() {
        this.screenMode = this.readByte();
        if (this.screenMode != 0) {
            this.drawRange = -1;
        }

        switch (this.screenMode) {
            case 0:
                this.cellWidth = mapTileWidth;
                this.cellHeight = mapTileHeight;
                this.screenOffsetX = 0;
                this.screenOffsetY = 0;
                break;
            case 1:
                this.cellWidth = screenWidth >> 3;
                this.cellHeight = screenHeight >> 3;
                this.screenOffsetX = screenWidth - (this.cellWidth << 3) >> 1;
                this.screenOffsetY = screenHeight - (this.cellHeight << 3) >> 1;
                break;
            case 2:
                this.cellWidth = screenWidth >> 4;
                this.cellHeight = screenHeight >> 4;
                this.screenOffsetX = screenWidth - (this.cellWidth << 4) >> 1;
                this.screenOffsetY = screenHeight - (this.cellHeight << 4) >> 1;
                break;
            case 3:
                this.cellWidth = screenWidth / 15;
                this.cellHeight = screenHeight / 15;
                this.screenOffsetX = screenWidth - this.cellWidth * 15 >> 1;
                this.screenOffsetY = screenHeight - this.cellHeight * 15 >> 1;
                break;
            case 4:
                this.cellWidth = mapTileWidth;
                this.cellHeight = mapTileHeight;
                this.screenOffsetX = screenWidth - mapTileWidth >> 1;
                this.screenOffsetY = -mapTileHeight >> 1;
                break;
            case 5:
                this.cellWidth = mapTileWidth;
                this.cellHeight = mapTileHeight;
                this.screenOffsetX = screenWidth - mapTileWidth >> 1;
                this.screenOffsetY = screenHeight - mapTileHeight >> 1;
                break;
            case 6:
                this.cellWidth = mapTileWidth;
                this.cellHeight = mapTileHeight;
                this.screenOffsetX = screenWidth - mapTileWidth >> 1;
                this.screenOffsetY = screenHeight - (mapTileHeight >> 1);
                break;
            default:
                break;
        }

        this.tileW = this.cellWidth;
        this.tileH = this.cellHeight;
    }

    /**
     * Finds another live actor whose bounds overlap this actor's, after optionally setting a
     * frame. The scan starts after scanCursor and wraps around: with five actors and cursor 2 it
     * checks 3, 4, 0, 1, 2. condition and targetIndex report the first hit.
     */
    private void findOverlap() {
        this.tmpA = this.readByte();
        if (this.tmpA != -1) {
            this.setFrame(this.tmpA);
        }

        this.condition = 0;
        this.targetIndex = -1;

        for (int checked = 0; checked < actorCount; ++checked) {
            ++this.scanCursor;
            if (this.scanCursor >= actorCount) {
                this.scanCursor = 0;
            }

            if (actors[this.scanCursor] != null && actors[this.scanCursor] != this && !actors[this.scanCursor].removed && actors[this.scanCursor].boundLeft <= this.boundRight && actors[this.scanCursor].boundRight >= this.boundLeft && actors[this.scanCursor].boundTop <= this.boundBottom && actors[this.scanCursor].boundBottom >= this.boundTop) {
                this.condition = 1;
                this.targetIndex = this.scanCursor;
                return;
            }
        }
    }

    /**
     * Asks the engine to refresh the area at the actor's position.
     */
    private void redrawAt() {
        refreshAt(this.posX, this.posY);
    }

    /**
     * Removes the target. An object slot is cleared at once. A visible actor other than this one
     * is marked removed, and updateAll frees it later.
     */
    private void removeTarget() {
        if (this.targetIndex == this.selfIndex) {
            return;
        }
        if (this.targetIndex < 0) {
            int objectIndex;
            if ((objectIndex = ~this.targetIndex) < objectCount) {
                objects[objectIndex] = null;
                return;
            }
        } else if (this.targetIndex < actorCount + objectCount && actors[this.targetIndex] != null && !actors[this.targetIndex].hidden) {
            actors[this.targetIndex].removed = true;
        }
    }

    /**
     * Save commands: 0 saves to the default record and 1 loads it. 2 replaces the save buffer with
     * one of the given size, which also becomes the saved payload size.
     */
    private void handleSaveCmd() {
        this.tmpE = script[this.pc++];
        currentOpcode = currentOpcode << 8 | this.tmpE;
        switch (this.tmpE) {
            case 0:
                this.condition = saveData("") ? 1 : 0;
                return;
            case 1:
                this.condition = loadData("") ? 1 : 0;
                return;
            case 2:
                dataBuffer = new byte[customSaveSize = this.readByte()];
                break;
            default:
                break;
        }
    }

    /**
     * Reads (option 0) or writes (option 1) GameEngine.globalVars by index.
     */
    private void handleGlobalArrayCmd() {
        this.tmpE = script[this.pc++];
        currentOpcode = currentOpcode << 8 | this.tmpE;
        switch (this.tmpE) {
            case 0:
                this.tmpA = script[this.pc++];
                this.tmpB = this.readByte();
                this.storeOperand(this.tmpA, GameEngine.globalVars[this.tmpB]);
                return;
            case 1:
                this.tmpA = this.readByte();
                this.tmpB = this.readByte();
                GameEngine.globalVars[this.tmpB] = this.tmpA;
                break;
            default:
                break;
        }
    }

    /**
     * Stores the view's top-left corner in 1/64-cell units: the camera position in map mode or 0
     * in screen modes, minus the grid offset.
     */
    private void storeViewOrigin() {
        this.tmpA = script[this.pc++];
        this.tmpB = script[this.pc++];
        int x = 0;
        int y = 0;
        if (this.screenMode == 0) {
            x = cameraX;
            y = cameraY;
        }
        this.storeOperand(this.tmpA, this.pixelToTileX(x - this.screenOffsetX << 7));
        this.storeOperand(this.tmpB, this.pixelToTileY(y - this.screenOffsetY << 7));
    }

    /**
     * Centres the camera on a point at once, with no scroll speed. The point is in tiles; when raw
     * is set it shifts by 1 instead of 7, so the point is read in 1/64-tile units. For 16-pixel
     * tiles, 10 gives 160 << 7, or 320 when raw. cameraX and cameraY then become the top-left
     * corner: the centre minus half the view.
     */
    private void setCameraOffset(boolean raw) {
        this.tmpA = this.readByte();
        this.tmpB = this.readByte();
        this.tmpC = 7;
        if (raw) {
            this.tmpC = 1;
        }
        targetFixedX = this.tmpA * mapTileWidth << this.tmpC;
        targetFixedY = this.tmpB * mapTileHeight << this.tmpC;
        updateCamera();
        cameraFixedX = targetFixedX;
        cameraFixedY = targetFixedY;
        cameraSpeedX = 0;
        cameraSpeedY = 0;
        cameraX = cameraFixedX - halfViewFixedX >> 7;
        cameraY = cameraFixedY - halfViewFixedY >> 7;
        cameraReady = true;
        mapDirty = true;
    }

    /**
     * Overlap test against otherIndex only, reporting in the same fields as findOverlap.
     */
    private void checkOtherOverlap() {
        this.tmpA = this.readByte();
        if (this.tmpA != -1) {
            this.setFrame(this.tmpA);
        }
        this.condition = 0;
        this.targetIndex = -1;
        if (actors[this.otherIndex] != null && !actors[this.otherIndex].removed && actors[this.otherIndex].boundLeft <= this.boundRight
                && actors[this.otherIndex].boundRight >= this.boundLeft && actors[this.otherIndex].boundTop <= this.boundBottom
                && actors[this.otherIndex].boundBottom >= this.boundTop) {
            this.condition = 1;
            this.targetIndex = this.otherIndex;
        }
    }

    /**
     * Reads a signed 32-bit little-endian entry at base + index * 4.
     */
    private void readTableInt() {
        this.tmpA = script[this.pc++];
        this.tmpB = this.readOffset();
        this.tmpC = this.readByte() << 2;
        this.tmpD = script[this.tmpB + this.tmpC];
        this.tmpD &= 255;
        this.tmpE = script[this.tmpB + this.tmpC + 1];
        this.tmpE &= 255;
        this.tmpD += this.tmpE << 8;
        this.tmpE = script[this.tmpB + this.tmpC + 2];
        this.tmpE &= 255;
        this.tmpD += this.tmpE << 16;
        this.tmpE = script[this.tmpB + this.tmpC + 3] << 24;
        this.tmpD += this.tmpE;
        this.storeOperand(this.tmpA, this.tmpD);
    }

    /**
     * Predicts which step the next playAnimation call will show. It gives 0 for a different
     * animation and the current step while the hold lasts. Otherwise it gives the next step, or 0
     * when the next step would pass the end. Example, same animation with 3 steps of 2 layers,
     * accumulator 2 and holdCounter 1: 2 + 2 < 6, so the answer is 2.
     */
    private void queryAnimationStep() {
        int firstFrame = this.readByte();
        int frameCount = this.readByte();
        int layerCount = this.readByte();
        this.tmpD = this.readByte();
        if (firstFrame != this.lastAnimation) {
            this.condition = 0;
            return;
        }
        if (this.holdCounter > 1) {
            this.condition = this.accumulator / layerCount;
            return;
        }
        if (this.accumulator + layerCount >= frameCount * layerCount) {
            this.condition = 0;
            return;
        }
        this.condition = this.accumulator / layerCount + 1;

    }

    /**
     * Sets the tile value at a column and row, shifting screen-fixed coordinates by the camera as
     * sub-opcode 211 does. Cells outside the map are ignored.
     */
    private void setTileValue() {
        this.tmpA = this.readByte();
        this.tmpB = this.readByte();
        this.tmpC = this.readByte();
        if (this.screenMode != 0) {
            int shiftX = (cameraX + this.screenOffsetX << 1) / this.tileW;
            this.tmpA += shiftX >> 1;
            if ((shiftX & 1) == 1) {
                ++this.tmpA;
            }

            int shiftY = (cameraY + this.screenOffsetY << 1) / this.tileH;
            this.tmpB += shiftY >> 1;
            if ((shiftY & 1) == 1) {
                ++this.tmpB;
            }
        }

        this.tmpD = this.tileAt(this.tmpA, this.tmpB);
        if (this.tmpD < tileCount && this.tmpD >= 0) {
            tileValues[this.tmpD] = this.tmpC;
        }
    }

    /**
     * Looks along the row at a point offset from this actor for an actor whose first local
     * register is 7. Operands: x and y offsets, a direction (1 right, -1 left) and a reach; all
     * but the direction are in 1/64-cell units. An actor covering the point is hit at once.
     * Otherwise the nearest origin ahead within reach is chosen. The columns in between are then
     * checked, and a solid tile cancels the hit. condition and targetIndex end as the actor index
     * or -1.
     */
    private void castRayHit() {
        this.condition = -1;
        this.tmpA = this.tilesToPixelX(this.readByte()) >> 7;
        this.tmpB = this.tilesToPixelY(this.readByte()) >> 7;
        this.tmpC = this.readByte();
        this.tmpD = this.tilesToPixelX(this.readByte()) >> 7;
        this.tmpA += this.posX;
        this.tmpB += this.posY;
        if (this.tmpD == 0) {
            this.tmpD = 1;
        }

        // Start value farther away than any pixel in the search direction.
        int nearest = 32768 * this.tmpC;

        for (int index = 0; index < maxActors; ++index) {
            // Only actors whose first local register is 7, and whose vertical extent contains the
            // probe row, are considered.
            if (actors[index] != null && actors[index].localRegisters[0] == 7 && actors[index].boundBottom > this.tmpB && actors[index].boundTop <= this.tmpB) {
                if (actors[index].boundLeft <= this.tmpA && actors[index].boundRight >= this.tmpA) {
                    this.condition = index;
                    this.targetIndex = index;
                    nearest = this.tmpA;
                    break;
                }

                if (this.tmpC > 0) {
                    if (this.tmpA <= actors[index].posX && nearest > actors[index].posX && actors[index].posX - this.tmpA < this.tmpD) {
                        nearest = actors[index].posX;
                        this.condition = index;
                    }
                } else if (this.tmpA >= actors[index].posX && nearest < actors[index].posX && actors[index].posX - this.tmpA > -this.tmpD) {
                    nearest = actors[index].posX;
                    this.condition = index;
                }
            }
        }

        if (this.condition > -1) {
            this.tmpA /= this.tileW;
            this.tmpB /= this.tileH;
            int endColumn;
            // A hit column outside the map cancels the hit.
            if ((endColumn = nearest / this.tileW) >= 0 && endColumn < tileCols) {
                int column = this.tmpA;
                while (true) {
                    if (column == endColumn) {
                        this.targetIndex = this.condition;
                        return;
                    }
                    // tileValues is indexed row by row, with tileCols entries per row.
                    if (tileValues[column + this.tmpB * tileCols] >= solidThreshold) {
                        this.condition = -1;
                        this.targetIndex = this.condition;
                        return;
                    }
                    column += this.tmpC;
                }
            }
            this.condition = -1;
            return;
        }

        this.targetIndex = this.condition;
    }

    /**
     * Moves vertically by a 1/64-cell step when the terrain at the leading edge is free, testing 3
     * pixels inside each side. condition becomes 0 after a move, or otherwise the blocking terrain
     * value, checking the right side first. A zero step, or a step that would cross the top or
     * bottom of the map, does nothing and leaves condition unchanged.
     */
    private void tryMoveVertical() {
        this.setFrame(this.readByte());
        this.tmpB = this.readByte();
        this.tmpA = this.tilesToPixelY(this.tmpB) >> 7;
        if (this.tmpA < 0) {
            this.tmpY = this.boundTop + this.tmpA;
        } else {
            this.tmpY = this.boundBottom + this.tmpA;
        }

        if (this.tmpA < 0 && this.boundTop > -this.tmpA || this.tmpA > 0 && this.boundBottom < mapPixelHeight - this.tmpA) {
            int leftTerrain = this.terrainAt(this.boundLeft + 3, this.tmpY);
            int rightTerrain = this.terrainAt(this.boundRight - 3, this.tmpY);
            if (leftTerrain < solidThreshold && rightTerrain < solidThreshold) {
                this.moveByFraction(0, this.tmpB);
                this.condition = 0;
            } else if (rightTerrain >= solidThreshold) {
                this.condition = rightTerrain;
            } else {
                this.condition = leftTerrain;
            }
        }
    }

    /**
     * Moves horizontally when the terrain at the leading edge, at mid height, is free. condition
     * becomes 0 after a move, or otherwise the blocking terrain value.
     */
    private void tryMoveHorizontal() {
        this.setFrame(this.readByte());
        this.tmpB = this.readByte();
        this.tmpA = this.tilesToPixelX(this.tmpB);
        this.tmpX = this.posXFixed + this.tmpA >> 7;
        if (this.tmpA < 0) {
            this.tmpX += this.boundLeft - this.posX;
        } else {
            this.tmpX += this.boundRight - this.posX;
        }

        int terrain;
        if ((terrain = this.terrainAt(this.tmpX, this.boundTop + this.boundBottom >> 1)) < solidThreshold) {
            this.moveByFraction(this.tmpB, 0);
            this.condition = 0;
        } else {
            this.condition = terrain;
        }

    }

    /**
     * Sets the view margins, in pixels or in 1/64-cell units when scaled, and recomputes every
     * derived view size. Example: a 240-pixel screen with no margins and 16-pixel tiles gives a
     * 240-pixel view, 15 visible columns and 16 buffered columns.
     */
    private void setViewport(boolean scaled) {
        if (scaled) {
            marginLeft = this.tilesToPixelX(this.readByte()) >> 7;
            marginTop = this.tilesToPixelY(this.readByte()) >> 7;
            marginRight = this.tilesToPixelX(this.readByte()) >> 7;
            marginBottom = this.tilesToPixelY(this.readByte()) >> 7;
        } else {
            marginLeft = this.readByte();
            marginTop = this.readByte();
            marginRight = this.readByte();
            marginBottom = this.readByte();
        }

        viewWidth = screenWidth - marginLeft - marginRight;
        viewHeight = screenHeight - marginTop - marginBottom;
        if (viewWidth % mapTileWidth == 0) {
            paddedViewWidth = viewWidth;
        } else {
            paddedViewWidth = viewWidth + mapTileWidth;
        }

        if (viewHeight % mapTileHeight == 0) {
            paddedViewHeight = viewHeight;
        } else {
            paddedViewHeight = viewHeight + mapTileHeight;
        }

        // Each camera limit lies half a view from a map edge, in fixed point: viewWidth << 6
        // equals (viewWidth / 2) << 7.
        cameraMinX = viewWidth << 6;
        cameraMaxX = (mapPixelWidth << 7) - cameraMinX;
        cameraMinY = viewHeight << 6;
        cameraMaxY = (mapPixelHeight << 7) - cameraMinY;
        visibleCols = paddedViewWidth / mapTileWidth;
        visibleRows = paddedViewHeight / mapTileHeight;
        bufferCols = visibleCols + 1;
        bufferRows = visibleRows + 1;
        bufferWidth = bufferCols * mapTileWidth;
        bufferHeight = bufferRows * mapTileHeight;
        halfViewWidth = viewWidth >> 1;
        halfViewHeight = viewHeight >> 1;
        halfViewFixedX = halfViewWidth << 7;
        halfViewFixedY = halfViewHeight << 7;
        cameraX = cameraFixedX - halfViewFixedX >> 7;
        cameraY = cameraFixedY - halfViewFixedY >> 7;
        // cameraX and cameraY are recomputed from the camera centre and clamped at 0.
        if (cameraX < 0) {
            cameraX = 0;
        }

        if (cameraY < 0) {
            cameraY = 0;
        }

        GameEngine.resizeView();
        GameEngine.redrawMap();
    }

    /**
     * Extended queries. Returns false only when the integrity check fails and a link is opened,
     * which makes execute yield. Cases that break out of the switch set condition from result.
     */
    private boolean handleExtendedCmd() {
        int option = script[this.pc++] & 0xff;
        currentOpcode = currentOpcode << 8 | option;
        int result;
        switch (option) {
            case 0:
                // App setting 9 is parsed once per actor; empty or non-numeric text gives 0.
                if (this.cachedNumber == -1) {
                    String text;
                    if ((text = getAppSetting(9)).length() == 0) {
                        this.cachedNumber = 0;
                    } else {
                        try {
                            this.cachedNumber = Integer.parseInt(text);
                        } catch (Exception e) {
                            this.cachedNumber = 0;
                        }
                    }
                }
                result = this.cachedNumber;
                break;
            // A setting equal to "t" gives condition 1; anything else gives 0.
            case 1:
                this.condition = 0;
                if (getAppSetting(10).equals("t")) {
                    result = 1;
                    break;
                }
                return true;
            case 2:
                this.condition = 0;
                if (getAppSetting(11).equals("t")) {
                    result = 1;
                    break;
                }
                return true;
            case 3: {
                this.tmpA = this.readByte();
                this.tmpB = this.readByte() - 2;
                String text = getAppSetting(this.tmpA);
                this.condition = text.length();
                GameEngine.setString(this.tmpB, text);
                return true;
            }
            case 4:
                this.condition = 0;
                if (getAppSetting(4).equals("t")) {
                    result = 1;
                    break;
                }
                return true;
            case 5: {
                String key = this.readString();
                this.tmpA = this.readByte();
                GameEngine.storeSetting(key, this.tmpA);
                return true;
            }
            case 6:
                this.tmpA = this.readByte();
                this.tmpB = this.readByte();
                if (!verifyString(this.tmpA, this.tmpB - 2)) {
                    openLink(getAppSetting(12));
                    return false;
                }
                return true;
            case 7:
            case 15: {
                String name;
                // Option 7 takes the name inline; option 15 takes it from a string slot.
                if (option == 7) {
                    name = this.readString();
                } else {
                    this.tmpA = this.readByte() - 2;
                    name = GameEngine.getString(this.tmpA);
                }
                this.condition = 0;
                // The name counts as present if it is a stored record, under the record name that
                // saveData and loadData use, or a bundled resource.
                if (!DataStore.exists(recordName(name)) && GameEngine.openResource(name) == null) {
                    return true;
                }
                result = 1;
                break;
            }
            // Box of type 13 in pixels, drawn even when off-screen.
            case 11:
                this.tmpA = 13;
                this.tmpB = this.readShort();
                this.tmpC = this.readShort();
                this.tmpD = this.readShort();
                this.tmpE = this.readShort();
                this.drawBox(this.tmpA, this.tmpB, this.tmpC, this.tmpD, this.tmpE);
                return true;
            case 12:
                this.tmpA = this.readByte() - 2;
                this.tmpB = script[this.pc++];
                this.tmpC = script[this.pc++];
                this.storeOperand(this.tmpB, GameEngine.textWidth(this.tmpA));
                this.storeOperand(this.tmpC, GameEngine.textHeight(this.tmpA));
                return true;
            // Fills both registers with 0.
            case 46:
                this.tmpA = script[this.pc++];
                this.tmpB = script[this.pc++];
                this.storeOperand(this.tmpA, 0);
                this.storeOperand(this.tmpB, 0);
                return true;
            // Save and load under a name taken from a string slot.
            case 49:
                this.condition = saveData(GameEngine.getString(this.readByte() - 2)) ? 1 : 0;
                return true;
            case 50:
                result = loadData(GameEngine.getString(this.readByte() - 2)) ? 1 : 0;
                break;
            default:
                return true;
        }
        this.condition = result;
        return true;
    }

    /**
     * Option 7 copies globalCounter into a register; options 0 and 1 read their operands into
     * scratch values.
     */
    private boolean handleVarCmd() {
        switch (script[this.pc++] & 0xff) {
            case 0:
                this.readByte();
                this.readByte();
                this.tmpC = this.readByte();
                break;
            case 1:
                this.tmpA = this.readByte();
                this.tmpB = this.readByte();
                this.tmpC = this.readByte();
                break;
            case 7:
                this.tmpA = script[this.pc++];
                this.tmpB = globalCounter;
                this.storeOperand(this.tmpA, this.tmpB);
                break;
            case 9:
                this.tmpA = this.readByte();
                this.readString();
                sprites[this.tmpA] = null;
                this.condition = sprites[this.tmpA] != null ? 1 : 0;
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Music commands. 0 plays a track when sound is on, creating the player on first use. 3 stores
     * the volume and sets the loop count. 4 switches sound off, stopping playback, or back on.
     */
    private void handleMusicCmd() {
        this.tmpE = script[this.pc++] & 0xff;
        currentOpcode = currentOpcode << 8 | this.tmpE;
        switch (this.tmpE) {
            case 0:
                this.tmpA = this.readByte();
                if (CGame.soundEnabled) {
                    if (CGame.player == null) {
                        CGame.createPlayer();
                    }
                    CGame.player.play(this.tmpA);
                    return;
                }
                break;
            case 3:
                this.tmpA = this.readByte();
                GameEngine.musicVolume = this.tmpA;
                if (CGame.player != null) {
                    // Loop count mapping: 0 and 1 give 1, and every other value gives -1.
                    if (this.tmpA == 0) {
                        this.tmpA = 1;
                    }
                    if (this.tmpA != 1) {
                        this.tmpA = -1;
                    }
                    SoundPlayer2.setLoopCount(this.tmpA);
                    return;
                }
                break;
            case 4:
                this.tmpA = this.readByte();
                if (this.tmpA == 0) {
                    if (CGame.player != null) {
                        CGame.player.stopAll();
                    }
                    CGame.soundEnabled = false;
                    return;
                }
                CGame.soundEnabled = true;
                break;
            default:
                break;
        }
    }

    /**
     * Option 15 closes all open data stores.
     */
    private boolean handleEngineCmd() {
        this.tmpE = script[this.pc++] & 0xff;
        switch (this.tmpE) {
            case 15:
                DataStore.closeAll();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Option 0 consumes one operand; option 1 sets condition to 1.
     */
    private void handleSystemCmd() {
        this.tmpE = script[this.pc++] & 0xff;
        currentOpcode = currentOpcode << 8 | this.tmpE;
        switch (this.tmpE) {
            case 0:
                this.readByte();
                return;

            case 1:
                this.condition = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Clock commands: 0 gives milliseconds since start, 1 minutes since the start of a year, 2
     * splits a time into strings, and 3 gives the platform locale.
     */
    private void handleDateTime() {
        this.tmpE = script[this.pc++] & 0xff;
        currentOpcode = (currentOpcode << 8) | this.tmpE;
        switch (this.tmpE) {
            case 0:
                // Masked to 31 bits, so the result stays non-negative.
                this.condition = (int) ((System.currentTimeMillis() - GameUtil.startTime) & 0x7fffffffL);
                return;

            case 1: {
                this.tmpA = this.readByte();

                // Years before 1970 give 0; 1970 gives the minutes since the epoch.
                if (this.tmpA < 1970) {
                    this.condition = 0;
                    return;
                }

                // Minutes elapsed since the start of the given year
                int years = this.tmpA - 1970;
                long leapYears = years / 4 - (years + 65) / 127 + years / 400;
                this.condition = (int) ((System.currentTimeMillis() / 1000L - (leapYears * 86400L * 366L + (years - leapYears) * 86400L * 365L))
                        / 60L);
                return;
            }

            // Splits seconds since the epoch into day, month, year, hour, minute and second
            // strings in six slots, using two digits for every field except the year and the
            // default calendar. A negative time sets nothing.
            case 2: {
                long seconds = this.readInt();

                this.tmpB = this.readByte() - 2;
                this.tmpC = this.readByte() - 2;
                this.tmpD = this.readByte() - 2;
                // tmpE is reused for a slot here after having held the option byte.
                this.tmpE = this.readByte() - 2;
                this.tmpF = this.readByte() - 2;
                this.tmpG = this.readByte() - 2;

                long millis;
                if ((millis = seconds * 1000L) >= 0L) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(millis));
                    String day;
                    int dayInt = cal.get(Calendar.DATE);
                    if (dayInt < 10) {
                        day = "0" + Integer.toString(dayInt);
                    } else {
                        day = Integer.toString(dayInt);
                    }

                    GameEngine.setString(this.tmpB, day);
                    String month;
                    int monthInt = cal.get(Calendar.MONTH) + 1;
                    if (monthInt < 10) {
                        month = "0" + Integer.toString(monthInt);
                    } else {
                        month = Integer.toString(monthInt);
                    }

                    GameEngine.setString(this.tmpC, month);

                    GameEngine.setString(this.tmpD, Integer.toString(cal.get(Calendar.YEAR)));

                    String hourOfDay;
                    int hourOfDayInt = cal.get(Calendar.HOUR_OF_DAY);
                    if (hourOfDayInt < 10) {
                        hourOfDay = "0" + Integer.toString(hourOfDayInt);
                    } else {
                        hourOfDay = Integer.toString(hourOfDayInt);
                    }

                    GameEngine.setString(this.tmpE, hourOfDay);

                    String minOfHour;
                    int minOfHourInt = cal.get(Calendar.MINUTE);
                    if (minOfHourInt < 10) {
                        minOfHour = "0" + Integer.toString(minOfHourInt);
                    } else {
                        minOfHour = Integer.toString(minOfHourInt);
                    }

                    GameEngine.setString(this.tmpF, minOfHour);

                    String secOfMin;
                    int secOfMinInt = cal.get(Calendar.SECOND);
                    if (secOfMinInt < 10) {
                        secOfMin = "0" + Integer.toString(secOfMinInt);
                    } else {
                        secOfMin = Integer.toString(secOfMinInt);
                    }

                    GameEngine.setString(this.tmpG, secOfMin);
                    return;
                }
                break;
            }

            case 3: {
                this.tmpA = this.readByte() - 2;
                String locale = System.getProperty("microedition.locale");
                GameEngine.setString(this.tmpA, locale);
                break;
            }

            default:
                break;
        }

    }

    /**
     * Option 2 sets a font's line height and moves every glyph's vertical offset by the baseline
     * minus the new height. Baseline 12 with height 10 lowers each of the 224 offsets by 2.
     */
    private void adjustLine() {
        switch (script[this.pc++] & 0xff) {
            case 2:
                this.tmpA = this.readByte();
                this.tmpB = this.readByte();

                if (this.tmpA >= 0 && this.tmpA < fonts.length && fonts[this.tmpA] != null) {
                    Font font = fonts[this.tmpA];
                    int lineHeight = this.tmpB;
                    int shift = font.baseline(fontStyle) - lineHeight;
                    font.lineHeight = lineHeight;
                    for (int index = 0; index < 224; index++) {
                        font.offsets[index] -= shift;
                    }

                    GameEngine.refreshText();
                }
                break;

            default:
                break;
        }

    }

    /**
     * Takes the first free object slot, or appends up to maxObjects. The object copies this
     * actor's current frame, bounds, channel blends and font.
     */
    private void spawnObject() {
        this.tmpA = this.readByte();
        this.tmpB = this.readByte();
        this.tmpC = -1;
        this.setFrame(this.tmpA);

        for (int index = 0; index < objectCount; ++index) {
            if (objects[index] == null) {
                this.tmpC = index;
                break;
            }
        }

        if (this.tmpC == -1) {
            if (objectCount >= maxObjects) {
                return;
            }

            this.tmpC = objectCount;
            // The new queue position is first set to the -9999 placeholder; enqueue then adds the
            // real entry.
            drawOrder[objectCount + actorCount] = -9999;
            ++objectCount;
        }

        // The object's sort priority is the second operand placed in the upper 16 bits.
        objects[this.tmpC] = new ObjectSprite(this.boundLeft, this.boundRight, this.boundTop, this.boundBottom, this.posX, this.posY, this.frameIndex, this.tmpB << 16);
        objects[this.tmpC].redSource = this.redSource;
        objects[this.tmpC].redDest = this.redDest;
        objects[this.tmpC].greenSource = this.greenSource;
        objects[this.tmpC].greenDest = this.greenDest;
        objects[this.tmpC].blueSource = this.blueSource;
        objects[this.tmpC].blueDest = this.blueDest;
        objects[this.tmpC].fontId = this.fontId;
        this.enqueue(~this.tmpC);
        // targetIndex holds ~slot, so removeTarget can delete the object.
        this.targetIndex = ~this.tmpC;
    }

    /**
     * Loads an image into the current slot from a path given inline (option 0) or held in a string
     * slot (option 1). Option 0 falls into option 1 to share the load. condition is 1 when the
     * load succeeded.
     */
    private void loadImageCmd() {
        this.tmpA = currentSlot;
        String filename = "";
        this.tmpE = script[this.pc++] & 255;

        switch (this.tmpE) {
            case 0:
                filename = "/" + this.readString();
            case 1:

                if (this.tmpE == 1) {
                    this.tmpB = this.readByte() - 2;
                    filename = "/" + GameEngine.getString(this.tmpB);
                }

                sprites[this.tmpA] = null;
                sprites[this.tmpA] = Sprite.load(filename);
                this.condition = sprites[this.tmpA] != null ? 1 : 0;
                break;

            default:
            break;
        }

    }

    /**
     * Option 0 empties the current image slot.
     */
    private void releaseImageSlot() {
        switch (script[this.pc++] & 0xff) {
            case 0:
                this.tmpA = currentSlot;
                sprites[this.tmpA] = null;
                break;

            default:
                break;
        }

    }

    /**
     * String commands. 0 formats a number into a slot. 1 parses a slot into a register, storing 0
     * with condition 0 when the text is not a number. 4 searches a slot for another slot's text
     * from a start index, with condition -1 when it is absent.
     */
    private void handleStringCmd() {
        switch (script[this.pc++] & 255) {
            case 0:
                this.tmpA = this.readByte() - 2;
                this.tmpB = this.readByte();
                GameEngine.setString(this.tmpA, Integer.toString(this.tmpB));
                return;


            case 1: {
                this.tmpA = this.readByte() - 2;
                this.tmpB = script[this.pc++];
                int number = 0;
                try {
                    number = Integer.parseInt(GameEngine.getString(this.tmpA));
                    this.condition = 1;
                } catch (Exception e) {
                    this.condition = 0;
                }
                this.storeOperand(this.tmpB, number);
                return;
            }

            case 4:
                this.tmpA = this.readByte() - 2;
                this.tmpB = this.readByte() - 2;
                this.tmpC = this.readByte();
                this.condition = GameEngine.getString(this.tmpA).indexOf(GameEngine.getString(this.tmpB), this.tmpC);
                break;

            default:
                break;
        }
    }

    /**
     * Lays out text with GameEngine.layoutText and stores the result in condition. Option 0 scales
     * the last operand by the cell width; option 1 passes it unchanged.
     */
    private void handleTextMeasure() {
        switch (script[this.pc++] & 255) {
            case 0:
                this.condition = GameEngine.layoutText(this.readByte(), this.readByte() - 2, this.readByte() - 2, this.readByte() * this.cellWidth);
                return;

            case 1:
                this.condition = GameEngine.layoutText(this.readByte(), this.readByte() - 2, this.readByte() - 2, this.readByte());
                break;

            default:
                break;
        }

    }

    /**
     * Skips one operand byte.
     */
    private void skipByte() {
        ++this.pc;
    }

    /**
     * Reads one option byte into currentOpcode and does nothing else.
     */
    private void readExtOpcode() {
        this.tmpE = script[this.pc++] & 0xff;
        currentOpcode = currentOpcode << 8 | this.tmpE;
    }

    /**
     * Option 2 looks up a list of system properties in order and stores the first non-empty value
     * in a slot, with condition 1. If none is found it stores a fixed message, with condition 0. A
     * lookup that throws counts as missing.
     */
    private void readDeviceId() {
        switch (script[this.pc++]) {
            case 2: {
                this.tmpA = this.readByte() - 2;
                String value = null;
                String[] keys = {"com.sonyericsson.imei", "com.nokia.mid.imei", "com.nokia.imei", "com.nokia.IMEI",
                        "com.motorola.IMEI", "com.siemens.IMEI", "com.siemens.imei", "com.samsung.imei",
                        "com.lg.imei", "phone.imei", "IMEI"};
                this.condition = 0;
                for (int index = 0; index < keys.length; index++) {
                    value = null;
                    try {
                        value = System.getProperty(keys[index]);
                    } catch (Exception e) {
                    }
                    if (value != null && value.length() > 0) {
                        this.condition = 1;
                        break;
                    }
                }
                if (this.condition == 0) {
                    value = "get_device_id not supported";
                }
                GameEngine.setString(this.tmpA, value);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Line-of-sight test from a point offset from this actor to actor tmpA's tile. Operands: actor
     * index, x and y offsets in 1/64-cell units, and a step limit (-1 for none). The walk steps
     * one cell along the longer axis and moves along the other axis when the fraction, kept in
     * 1/128 of a cell, passes a whole cell. A solid tile or the step limit clears condition and
     * targetIndex; reaching the target's column or row leaves 1 and the target.
     */
    private void castRay() {
        this.tmpA = this.readByte();
        this.tmpB = this.tilesToPixelX(this.readByte());
        this.tmpC = this.tilesToPixelY(this.readByte());
        this.tmpD = this.readByte();
        int deltaX = actors[this.tmpA].posXFixed - this.posXFixed + this.tmpB >> 7;
        int deltaY = actors[this.tmpA].posYFixed - this.posYFixed + this.tmpC >> 7;
        this.tmpX = (this.tmpB >> 7) + this.posX;
        this.tmpY = (this.tmpC >> 7) + this.posY;
        if (this.screenMode != 0) {
            this.tmpX += cameraX + this.screenOffsetX;
            this.tmpY += cameraY + this.screenOffsetY;
        }

        this.probeCellX = this.tmpX / this.tileW;
        this.probeCellY = this.tmpY / this.tileH;
        this.condition = 1;
        this.targetIndex = this.tmpA;
        // Points less than a cell apart on both axes are in sight at once.
        if (Math.abs(deltaX) < this.tileW && Math.abs(deltaY) < this.tileH) {
            return;
        }

        if (Math.abs(deltaX) >= Math.abs(deltaY)) {
            int step = deltaX < 0 ? -1 : 1;
            // Example: deltaX 64 and deltaY 16 give a slope of 32/128 per column, so the row
            // changes about every fourth column.
            int slope = (deltaY << 7) / Math.abs(deltaX);
            int fraction = (this.tmpY - this.probeCellY * this.tileH << 7) / this.tileH;

            this.probeCellX += step;
            while (this.probeCellX != actors[this.tmpA].tileX) {
                if (this.tmpD != -1) {
                    if (this.tmpD <= 0) {
                        this.condition = 0;
                        this.targetIndex = -1;
                        return;
                    }
                    --this.tmpD;
                }

                if ((fraction += slope) >= 128) {
                    ++this.probeCellY;
                    fraction -= 128;
                } else if (fraction <= -128) {
                    --this.probeCellY;
                    fraction += 128;
                }

                int index = this.tileAt(this.probeCellX, this.probeCellY);
                if (tileValues[index] >= solidThreshold) {
                    this.condition = 0;
                    this.targetIndex = -1;
                    return;
                }
                this.probeCellX += step;
            }
        } else {
            int step = deltaY < 0 ? -1 : 1;
            int slope = (deltaX << 7) / Math.abs(deltaY);
            int fraction = (this.tmpX - this.probeCellX * this.tileW << 7) / this.tileW;
            this.probeCellY += step;
            while (this.probeCellY != actors[this.tmpA].tileY) {
                if (this.tmpD != -1) {
                    if (this.tmpD <= 0) {
                        this.condition = 0;
                        this.targetIndex = -1;
                        return;
                    }
                    --this.tmpD;
                }

                if ((fraction += slope) >= 128) {
                    ++this.probeCellX;
                    fraction -= 128;
                } else if (fraction <= -128) {
                    --this.probeCellX;
                    fraction += 128;
                }

                int index = this.probeCellX + this.probeCellY * tileCols;
                if (tileValues[index] >= solidThreshold) {
                    this.condition = 0;
                    this.targetIndex = -1;
                    return;
                }
                this.probeCellY += step;
            }
        }

    }

    /**
     * Fills a slot with a configured value. If a bundled resource exists, it supplies a flag line
     * and a value line; otherwise app settings 4, 10 and 12 are used. The value is stored, with
     * condition 1, only when the flag is on and the value is neither empty nor "Null".
     */
    private void readAppProperty() throws IOException {
        this.tmpA = this.readByte() - 2;

        InputStream stream;
        boolean enabled;
        String value;
        if ((stream = GameEngine.openResource("/gmg")) == null) {
            enabled = getAppSetting(4).equals("t") && getAppSetting(10).equals("t");
            value = getAppSetting(12);
        } else {
            enabled = readLine(stream).equals("t");
            value = readLine(stream);
        }

        this.condition = 0;
        if (enabled && !value.equals("Null") && value.length() != 0) {
            GameEngine.setString(this.tmpA, value);
            this.condition = 1;
        }

        if (stream != null) {
            stream.close();
        }

    }

    /**
     * Finds the next map tile whose value lies within min..max, resuming after the position held
     * in two registers. Horizontal scans move along rows and vertical scans down columns. The
     * final position is written back, so calling again continues after the hit. Example: starting
     * at x -1, y 0 horizontally, the first cell checked is (0, 0). On a hit, condition becomes 1
     * and the value register is set.
     */
    private void scanTiles() {
        this.tmpA = script[this.pc++];
        this.tmpB = script[this.pc++];
        this.tmpC = script[this.pc++];
        this.tmpD = this.readByte();
        this.tmpE = this.readByte();
        boolean horizontal = this.readByte() == 0;

        int x = this.resolveOperand(this.tmpA);
        int y = this.resolveOperand(this.tmpB);


        // A negative start on the scan axis becomes -1, so the first increment lands on 0; on the
        // other axis it becomes 0.
        if (horizontal) {
            if (y < 0) y = 0;
            if (x < 0) x = -1;
        } else {
            if (x < 0) x = 0;
            if (y < 0) y = -1;
        }

        this.condition = 0;
        while (true) {
            if (horizontal) {
                x++;
                if (x >= tileCols) {
                    x = 0;
                    y++;
                    if (y >= tileRows) break;
                }
            } else {
                y++;
                if (y >= tileRows) {
                    y = 0;
                    x++;
                    if (x >= tileCols) break;
                }
            }


            int index = this.tileAt(x, y);
            if (index >= tileCount || index < 0) break;

            int value = tileValues[index];
            if (value < this.tmpD || value > this.tmpE) continue;

            this.condition = 1;
            this.storeOperand(this.tmpC, value);
            break;
        }

        this.storeOperand(this.tmpA, x);
        this.storeOperand(this.tmpB, y);
    }

    /**
     * Actor table commands. 0 tests whether an actor slot is live. 1 hides this actor. 2 hides
     * another actor and reports success. 3 fills count script elements of 1, 2 or 4 bytes from
     * base + start bytes, stepping by the element size.
     */
    private void handleArrayCmd() {

        switch (script[this.pc++]) {
            case 0:
                this.tmpA = this.readByte();
                this.condition = 0;
                if (this.tmpA < actors.length && actors[this.tmpA] != null && actors[this.tmpA].selfIndex != -1) {
                    this.condition = 1;
                }
                break;

            case 1:
                this.tmpA = this.readByte();
                this.hidden = this.tmpA != 0;
                break;

            case 2:
                this.tmpA = this.readByte();
                this.tmpB = this.readByte();
                this.condition = 0;
                if (this.tmpA < actors.length && actors[this.tmpA] != null && actors[this.tmpA].selfIndex != -1) {
                    actors[this.tmpA].hidden = this.tmpB != 0;
                    this.condition = 1;
                }
                break;

            case 3:
                this.tmpA = this.readOffset();

                this.tmpB = this.readByte();
                this.tmpC = this.readByte();
                this.tmpD = this.readByte();
                this.tmpE = this.readByte();
                this.tmpF = 0;
                while (this.tmpF < this.tmpC) {
                    int position = this.tmpA + this.tmpB + this.tmpF * this.tmpD;
                    switch (this.tmpD) {
                        case 1:
                            script[position] = (byte) this.tmpE;
                            break;
                        case 2:
                            script[position] = (byte) this.tmpE;
                            script[position + 1] = (byte) (this.tmpE >> 8);
                            break;
                        case 4:
                            script[position] = (byte) this.tmpE;
                            script[position + 1] = (byte) (this.tmpE >> 8);
                            script[position + 2] = (byte) (this.tmpE >> 16);
                            script[position + 3] = (byte) (this.tmpE >>> 24);
                            break;
                        default:
                            break;
                    }
                    this.tmpF++;
                }
                break;

            default:
                break;
        }
    }


    /**
     * Effect and rumble commands: 0 requests that effects stop, 1 starts a named effect, 2 starts
     * a rumble, and 3 only reads its operands.
     */
    private void handleEffectCmd() {

        int option = script[this.pc++] & 0xff;
        switch (option) {
            case 0:
                GameEngine.stopEffects = true;
                return;

            case 1:
                // A new effect is loaded afresh, and a stop still pending was for the one before.
                stopEffects = false;
                effectImage = null;
                effectActive = true;
                effectName = this.readString();
                effectType = this.readByte();
                effectSpeed = this.readByte();
                effectCount = this.readByte();
                this.tmpA = this.readByte();
                effectLoop = this.tmpA != 0;


                // A visible actor places the effect at its screen position; otherwise the effect
                // is centred on the screen.
                if (this.prepareDraw()) {
                    effectX = this.screenX;
                    effectY = this.screenY;
                    return;
                }
                effectX = screenWidth >> 1;
                effectY = screenHeight >> 1;
                return;

            case 2:
                rumbleActive = true;
                rumbleStrength = this.readByte();
                rumbleDuration = this.readByte();
                ScriptActor.rumbleSpeed = this.readByte();
                return;

            case 3:
                this.readString();
                this.readByte();
                this.readByte();
                this.readByte();
                this.tmpA = this.readByte();
                this.prepareDraw();
                break;

            default:
                break;
        }
    }



    /**
     * Option 2 reads a string and option 3 reads one operand; neither has any other effect.
     */
    private void handleMiscCmd() {
        switch (script[this.pc++] & 0xff) {
            case 0x02:
                this.readString();
                return;

            case 0x03:
                this.tmpA = this.readByte();
                break;

            default:
                break;
        }
    }
}
