/*
 * Contract for a dialog backend: the question methods return the index of the chosen option, and
 * the rest only display text.
 */
package com.elrovan.Utils;

public interface IDialogHelper {
    int ShowYesNoDialog(String msg, int defaultOptionIdx);
    int ShowOkCancelDialog(String msg, int defaultOptionIdx);
    int ShowYesNoCancelDialog(String msg, int defaultOptionIdx);
    int ShowQuestionDialog(String msg, String[] options, int defaultOptionIdx);
    void ShowMessage(String msg);
    void ShowWarning(String msg);
    void ShowError(String msg);
    void ShowDetailedError(String msg, String details);
}
