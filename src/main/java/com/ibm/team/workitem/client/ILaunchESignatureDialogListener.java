package com.ibm.team.workitem.client;

/**
 * Interface to listen for requests to launch the e-signature dialog for a working copy. A working
 * copy keeps one such listener.
 *
 * @see WorkItemWorkingCopy#fireLaunchESignatureDialogEvent()
 */
public interface ILaunchESignatureDialogListener {

	/**
	 * Called when the working copy wants the e-signature dialog to be shown.
	 */
	public void launchESignatureDialogEvent();

}
