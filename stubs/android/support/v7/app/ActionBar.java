// Stand-in for the support library's ActionBar: holds only the members this project calls,
// handing them to android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {

    private final android.app.ActionBar bar;

    ActionBar(android.app.ActionBar bar) {
        this.bar = bar;
    }

    // show
    public void a() {
        bar.show();
    }

    // setDisplayShowTitleEnabled(true)
    public void b() {
        bar.setDisplayShowTitleEnabled(true);
    }

    // setDisplayUseLogoEnabled
    public void c(boolean useLogo) {
        bar.setDisplayUseLogoEnabled(useLogo);
    }

    // setDisplayHomeAsUpEnabled
    public void a(boolean showHomeAsUp) {
        bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    // setHomeButtonEnabled
    public void b(boolean enabled) {
        bar.setHomeButtonEnabled(enabled);
    }

    // setTitle
    public void a(int resId) {
        bar.setTitle(resId);
    }

    // setTitle
    public void a(CharSequence title) {
        bar.setTitle(title);
    }
}
