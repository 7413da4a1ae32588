package com.obmelia.drmagent.v2.internal.nativeplayer;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import java.util.UUID;

/**
 * Checks a session identifier before it is handed to the native layer.
 */
public final class NativeUuid {
    private NativeUuid() {
    }

    /**
     * @throws DRMAgentException when the id is missing or the nil UUID
     */
    public static void validate(UUID uuid) {
        if (uuid == null || (uuid.getMostSignificantBits() == 0 && uuid.getLeastSignificantBits() == 0)) {
            throw new DRMAgentException("Invalid session identifier: " + uuid, DRMError.INVALID_PARAMETER);
        }
    }
}
