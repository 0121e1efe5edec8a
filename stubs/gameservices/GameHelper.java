package gameservices;

import android.app.Activity;
import android.content.Intent;

/**
 * Stand-in for the games sign-in service, which cannot be reached here. Signing in succeeds at
 * once, as for a user with one account, and lasts for the process.
 */
public class GameHelper {
    public static boolean signedIn;

    public GameHelper(Activity activity, int variant) {
    }

    public static void signIn(Activity activity) {
        signedIn = true;
    }

    public void enableDebugLog(boolean enabled) {
    }

    public void setConnectOnStart(boolean connect) {
    }

    public void setup(GameHelperListener listener) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public interface GameHelperListener {
    }
}
