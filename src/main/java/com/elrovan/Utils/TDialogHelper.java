/*
 * Static front that forwards each dialog call to the single IDialogHelper registered through
 * SetDialogHelper. Until a helper is set, the question methods return the caller's default option
 * index without showing anything, and the message methods do nothing. This lets the calling code
 * run without any user interface.
 */
package com.elrovan.Utils;

public class TDialogHelper {

    public static void SetDialogHelper(IDialogHelper helper)
    {
        // Replaces any earlier helper; passing null sends every call back to the no-interface
        // fallback.
        mDialogHelper = helper;
    }

    // show yes/no dialog and return the chosen option index
    public static int ShowYesNoDialog(String msg)
    {
        // The one-argument forms use option index 0 as the default.
        return ShowYesNoDialog(msg, 0);
    }
    public static int ShowYesNoDialog(String msg, int defaultOptionIdx)
    {
        if (mDialogHelper == null)
            return defaultOptionIdx;
        return mDialogHelper.ShowYesNoDialog(msg, defaultOptionIdx);
    }

    // show ok/cancel dialog and return the chosen option index
    public static int ShowOkCancelDialog(String msg)
    {
        return ShowOkCancelDialog(msg, 0);
    }
    public static int ShowOkCancelDialog(String msg, int defaultOptionIdx)
    {
        if (mDialogHelper == null)
            return defaultOptionIdx;
        return mDialogHelper.ShowOkCancelDialog(msg, defaultOptionIdx);
    }

    // show yes/no/cancel dialog and return the chosen option index
    public static int ShowYesNoCancelDialog(String msg)
    {
        return ShowYesNoCancelDialog(msg, 0);
    }
    public static int ShowYesNoCancelDialog(String msg, int defaultOptionIdx)
    {
        if (mDialogHelper == null)
            return defaultOptionIdx;
        return mDialogHelper.ShowYesNoCancelDialog(msg, defaultOptionIdx);
    }

    // Show question dialog with custom buttons (button text specified as array of string)
    public static int ShowQuestionDialog(String msg, String[] buttons, int defaultOptionIdx)
    {
        // Without a helper, defaultOptionIdx is returned as given, even if it lies outside the
        // buttons array.
        if (mDialogHelper == null)
            return defaultOptionIdx;
        return mDialogHelper.ShowQuestionDialog(msg, buttons, defaultOptionIdx);
    }

    public static void ShowMessage(String msg)
    {
        if (mDialogHelper != null)
            mDialogHelper.ShowMessage(msg);
    }
    public static void ShowWarning(String msg)
    {
        if (mDialogHelper != null)
            mDialogHelper.ShowWarning(msg);
    }
    public static void ShowError(String msg)
    {
        if (mDialogHelper != null)
            mDialogHelper.ShowError(msg);
    }
    public static void ShowDetailedError(String msg, String details)
    {
        if (mDialogHelper != null)
            mDialogHelper.ShowDetailedError(msg, details);
    }

    protected static IDialogHelper mDialogHelper = null;
}
