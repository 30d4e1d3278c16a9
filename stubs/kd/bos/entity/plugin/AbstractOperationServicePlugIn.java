/*
 * Stand-in for the platform's AbstractOperationServicePlugIn: the base of an operation plug-in,
 * which the host asks for its validators when the operation runs.
 */
package kd.bos.entity.plugin;

import kd.bos.entity.plugin.args.AddValidatorsEventArgs;

public abstract class AbstractOperationServicePlugIn {

    public void onAddValidators(AddValidatorsEventArgs e) {
    }
}
