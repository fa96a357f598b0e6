// Stand-in for imgui-java's ImGuiImplGl3 (the imgui-java-lwjgl3 backend is served by no registry here): OpenGL 3 renderer backend, no-ops.
package imgui.gl3;

import imgui.ImDrawData;

public class ImGuiImplGl3 {
    public boolean init(String glslVersion) {
        return false;
    }

    public void newFrame() {
    }

    public void renderDrawData(ImDrawData drawData) {
    }

    public void shutdown() {
    }

    public boolean createFontsTexture() {
        return false;
    }

    public void destroyFontsTexture() {
    }
}
