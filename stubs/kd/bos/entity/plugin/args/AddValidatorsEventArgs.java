/*
 * Stand-in for the platform's AddValidatorsEventArgs: collects the validators that operation
 * plug-ins add.
 */
package kd.bos.entity.plugin.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators = new ArrayList<>(16);

    public void addValidator(AbstractValidator validator) {
        this.validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return this.validators;
    }
}
