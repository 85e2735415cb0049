/*
 * Does the uni-app host's job for the tests. load reads the plug-in registration from the
 * activity's assets, instantiates the class it names by reflection and attaches a UniSDKInstance
 * wrapping the activity; call then invokes only methods a page could reach.
 */
package com.elberix.nqsdk;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

/** The uni-app host's part: load the module that the app's registration names, and call it as a page does. */
final class UniHost {
    private UniHost() {
    }

    static UniModule load(Activity page) throws Exception {
        String json = new String(page.getAssets().open("dcloud_uniplugins.json").readAllBytes(), StandardCharsets.UTF_8);
        // Only the first plugin of the first nativePlugins entry is loaded; any further entries
        // are ignored.
        JSONObject plugin = JSON.parseObject(json).getJSONArray("nativePlugins").getJSONObject(0)
                .getJSONArray("plugins").getJSONObject(0);
        // The plug-in class needs a public no-argument constructor.
        UniModule module = (UniModule) Class.forName(plugin.getString("class")).getDeclaredConstructor().newInstance();
        // The instance must be set before calls such as init or startBleService read its context.
        module.mUniSDKInstance = new UniSDKInstance(page);
        return module;
    }

    /** Calls the module's method of that name, if the host may: it must carry @UniJSMethod. */
    static void call(UniModule module, String name, Object... args) throws Exception {
        // getMethods also lists inherited public methods; the first annotated method with the name
        // wins, so overloads are not told apart, and arguments must fit its parameter types, with
        // ints unboxed as reflection allows.
        for (Method m : module.getClass().getMethods()) {
            if (m.getName().equals(name) && m.isAnnotationPresent(UniJSMethod.class)) {
                m.invoke(module, args);
                return;
            }
        }
        // A method that is missing or lacks the annotation fails here, as it would for a page.
        throw new NoSuchMethodException(name);
    }
}
