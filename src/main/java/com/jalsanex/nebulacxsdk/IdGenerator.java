/*
 * Supplies a device UUID that persists across app runs through PrefsStorage. It is read or created
 * once, in the constructor.
 */
package com.jalsanex.nebulacxsdk;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

class IdGenerator {
    private String id;
    private String uuid;

    IdGenerator(Context context) {
        initUuid(context);
    }

    private void initUuid(Context context) {
        uuid = PrefsStorage.getString(context, "nebulacxsdk.key.uuid", "");

        // A missing or empty stored value produces "Nebula_" followed by a random UUID. That value
        // is saved, so later runs load it instead.
        if (TextUtils.isEmpty(uuid)) {
            uuid = "Nebula_" + UUID.randomUUID().toString();
            PrefsStorage.putString(context, "nebulacxsdk.key.uuid", uuid);
            Logger.log("IdGeneratorService | init | New UUID generated: " + uuid, Severity.DEBUG);
        }
        else {
            Logger.log("IdGeneratorService | init | Existing UUID loaded: " + uuid, Severity.DEBUG);
        }
    }

    String getUuid() {
        return uuid;
    }

    String getId() {
        return id;
    }
}
