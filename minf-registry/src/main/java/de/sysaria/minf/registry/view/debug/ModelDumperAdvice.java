/*
 * Puts the injected ModelDumper bean into the model of each controller this advice applies to,
 * under the name "_modelDumper", so views can reach it.
 */
package de.sysaria.minf.registry.view.debug;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

@ControllerAdvice
public class ModelDumperAdvice {

    @Autowired
    private ModelDumper modelDumper;

    @ModelAttribute("_modelDumper")
    public ModelDumper modelDumper() {
        return this.modelDumper;
    }


}
