/**
 * A still copy of an actor's frame, placed by sub-opcode 125 and drawn by updateAll each frame.
 */
final class ObjectSprite extends GameEngine {

	int left, right, top, bottom, x, y, frame, priority;

	int redSource, redDest, greenSource, greenDest, blueSource, blueDest;

	int fontId = -1;

	/**
	 * 1024 means no zoom, as for actors.
	 */
	int zoom = 1024;

	/**
	 * Set when the object skips its next visit (see ScriptActor.enqueue).
	 */
	boolean hidden;

	ObjectSprite(int left, int right, int top, int bottom, int x, int y, int frame, int priority) {
		this.left = left;
		this.right = right;
		this.top = top;
		this.bottom = bottom;
		this.x = x;
		this.y = y;
		this.frame = frame;
		this.priority = priority;
	}
}
