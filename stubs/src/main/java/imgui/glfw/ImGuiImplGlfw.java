// Stand-in for imgui-java's ImGuiImplGlfw (the imgui-java-lwjgl3 backend is served by no registry here): GLFW platform backend, no-ops.
package imgui.glfw;

public class ImGuiImplGlfw {
    public boolean init(long windowId, boolean installCallbacks) {
        return false;
    }

    public void installCallbacks(long windowId) {
    }

    public void restoreCallbacks(long windowId) {
    }

    public void newFrame() {
    }

    public void shutdown() {
    }

    protected int glfwKeyToImGuiKey(int glfwKey) {
        return 0;
    }
}
