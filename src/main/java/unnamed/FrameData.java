package unnamed;

/**
 * One animation frame passed to UiNode.onFrame.
 */
public final class FrameData {
}
