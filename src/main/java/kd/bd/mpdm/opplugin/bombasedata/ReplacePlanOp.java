package kd.bd.mpdm.opplugin.bombasedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;

/**
 * Operation plug-in of the replacement plan: adds ReplacePlanValidator, which checks the plan on
 * submit.
 */
public class ReplacePlanOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ReplacePlanValidator());
    }
}
