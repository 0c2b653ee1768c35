package push;

import android.content.SharedPreferences;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import java.lang.reflect.Field;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import sun.misc.Unsafe;

/**
 * Stands in for Firebase Cloud Messaging, Google's push service (it needs Play services, a Firebase
 * project and Google's servers): the device's push token is made here once, kept in a preferences
 * file of its own, and handed out as Firebase's getToken() does. Registered for the tests in
 * src/test/resources/robolectric.properties.
 */
@Implements(FirebaseMessaging.class)
public class ShadowFirebaseMessaging {
    private static FirebaseMessaging instance;

    @Implementation
    public static synchronized FirebaseMessaging getInstance() throws ReflectiveOperationException {
        if (instance == null) {
            // Firebase builds it from a configured FirebaseApp; here the object only carries this
            // shadow, which Robolectric keeps in the instrumented object's __robo_data__.
            Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
            unsafe.setAccessible(true);
            instance = (FirebaseMessaging) ((Unsafe) unsafe.get(null)).allocateInstance(FirebaseMessaging.class);
            Field data = FirebaseMessaging.class.getDeclaredField("__robo_data__");
            data.setAccessible(true);
            data.set(instance, new ShadowFirebaseMessaging());
        }
        return instance;
    }

    @Implementation
    public Task<String> getToken() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("push-stand-in", 0);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        return Tasks.forResult(token);
    }
}
