/*
 * Gives ThemeDetailActivity its concrete theme identity by overriding the provider hooks. Each
 * hook reads a resource of this package, so another theme package needs to change only these
 * resources.
 */
package cmcm.com.keyboard.themeapk.base;

/**
 * The launcher screen of this theme package; its theme id, title, name and icon are resources.
 */
public class MainActivity extends ThemeDetailActivity {
    @Override
    protected String provideThemeId() {
        return getString(R.string.theme_id);
    }

    @Override
    protected String provideThemeTitle() {
        return getString(R.string.theme_title);
    }

    @Override
    protected String provideThemeName() {
        return getString(R.string.theme_name);
    }

    @Override
    protected int provideIconResId() {
        return R.drawable.theme_icon;
    }
}
