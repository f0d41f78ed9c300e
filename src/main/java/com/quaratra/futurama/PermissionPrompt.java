package com.quaratra.futurama;

import android.Manifest;
import android.content.res.Resources;

/**
 * The runtime permissions the game asks for at start, and the texts shown for them. Texts are
 * string resources looked up by name in the given package.
 */
public class PermissionPrompt
{
    public static final String[] Needed = {
        Manifest.permission.GET_ACCOUNTS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] RationaleNames = {
        "permission_get_accounts",
        "permission_phone_state",
        "permission_write_external_storage"
    };

    /** One rationale per entry of Needed, in the same order. */
    public static String[] NeededRationales(Resources resources, String packageName)
    {
        String[] rationales = new String[RationaleNames.length];
        for (int i = 0; i < RationaleNames.length; ++i)
        {
            rationales[i] = getString(resources, packageName, RationaleNames[i]);
        }
        return rationales;
    }

    /** The notice shown before the game closes when a permission was refused. */
    public static String RequiredError(Resources resources, String packageName)
    {
        return getString(resources, packageName, "permission_required_error");
    }

    private static String getString(Resources resources, String packageName, String name)
    {
        return resources.getString(resources.getIdentifier(name, "string", packageName));
    }
}
