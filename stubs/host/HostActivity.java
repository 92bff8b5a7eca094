// Stand-in for Flutter's FlutterActivity: an Activity that holds the engine stand-in's messenger
// and lets its subclass register channels on it when it is created.
package host;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.plugin.common.BinaryMessenger;

public class HostActivity extends Activity {

    private final BinaryMessenger messenger = new BinaryMessenger();

    public BinaryMessenger getBinaryMessenger() {
        return messenger;
    }

    /** The place where a subclass registers its channels, as Flutter's configureFlutterEngine. */
    protected void configureChannels(BinaryMessenger messenger) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureChannels(messenger);
    }
}
