package coding.yu.javacompiler.helper.compile.base;

/**
 * Name and service url of an online compiler.
 */
public class CompilerInfo {
    private String mName;
    private String mUrl;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
