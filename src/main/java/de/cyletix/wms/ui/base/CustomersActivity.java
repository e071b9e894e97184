/*
 * Gives the generic business-partner screen its data by forwarding both handlers to
 * B1IO.in().getCustomers, which reports either the customer list or an exception.
 */
package de.cyletix.wms.ui.base;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.models.base.BusinessPartner;
import de.cyletix.wms.ui.generic.BusinessPartnersActivity;
import de.cyletix.wms.util.ExceptionHandler;
import de.cyletix.wms.util.ResultHandler;

import java.util.List;

public class CustomersActivity
extends BusinessPartnersActivity
{
	@Override
	protected void getBusinessPartners(
		ResultHandler<List<BusinessPartner>> resultHandler,
		ExceptionHandler exceptionHandler)
	{
		B1IO.in().getCustomers(resultHandler, exceptionHandler);
	}
}
