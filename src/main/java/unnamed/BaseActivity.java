package unnamed;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

public class BaseActivity extends AppCompatActivity {

    public void setSupportToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public SupportBar getSupportBar() {
        return new SupportBar(getSupportActionBar());
    }

    public static class SupportBar {
        private final ActionBar actionBar;

        SupportBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        public void setTitleShown(boolean shown) {
            actionBar.setDisplayShowTitleEnabled(shown);
        }
    }
}
