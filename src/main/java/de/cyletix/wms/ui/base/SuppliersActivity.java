/*
 * Business partner screen limited to suppliers. It supplies the list by passing both handlers
 * straight to B1IO.in().getSuppliers, and leaves all other behaviour to BusinessPartnersActivity.
 */
package de.cyletix.wms.ui.base;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.ui.generic.BusinessPartnersActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;

import java.util.List;

public class SuppliersActivity extends BusinessPartnersActivity {

    @Override
    protected void getBusinessPartners(final ResultHandler<List<BusinessPartner>> resultHandler,
                                           final ExceptionHandler exceptionHandler) {
        B1IO.in().getSuppliers(resultHandler, exceptionHandler);
    }
}
