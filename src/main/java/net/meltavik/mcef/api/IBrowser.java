package net.meltavik.mcef.api;

/** One browser; each method is one command to the WebView host. */
public interface IBrowser {
    void loadURL(String url);

    void resize(int width, int height);

    void runJS(String code);

    void injectMouse(byte type, int x, int y, int button);

    void injectMouseWheel(int delta);

    void injectKey(byte type, int code, int modifiers, char ch);

    void close();
}
