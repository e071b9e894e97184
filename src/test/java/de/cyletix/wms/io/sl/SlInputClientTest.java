package de.cyletix.wms.io.sl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.cyletix.wms.io.B1IO;
import de.cyletix.wms.io.sql.MasterDbClient;
import de.cyletix.wms.io.util.InvalidCredentialsException;
import de.cyletix.wms.models.base.BatchStock;
import de.cyletix.wms.models.base.ItemFilter;
import de.cyletix.wms.models.base.ItemStock;
import de.cyletix.wms.models.base.Warehouse;
import de.cyletix.wms.models.ige.IgeDoc;
import de.cyletix.wms.models.ige.IgeLine;
import de.cyletix.wms.models.settings.Company;
import de.cyletix.wms.models.settings.Profile;
import de.cyletix.wms.models.settings.Settings;
import de.cyletix.wms.storage.RuntimeStorage;
import de.cyletix.wms.ui.Ui;
import de.cyletix.wms.util.Fn;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Logins through the Service-Layer stand-in on the demo system, as LoginActivity makes them.
 */
@RunWith(RobolectricTestRunner.class)
public class SlInputClientTest
{
	/**
	 * The worker logs in to the company, and with its ERP user to the Service Layer; erpPassword
	 * replaces the ERP password stored for the worker unless null.
	 */
	private static void login(String companyId, String erpPassword) throws Exception
	{
		Ui.useDemoSystem();
		Settings settings = Settings.get();
		List<Company> companies = Ui.await(MasterDbClient.get()::getCompanies);
		settings.currentCompany = Fn.find(companies, c -> c.id.equals(companyId));
		settings.save();
		Profile.set(settings.currentCompany);
		MasterDbClient.get().register(UUID.randomUUID().toString(), false);
		MasterDbClient.get().login(settings.deviceId, "worker", "secret");
		if (erpPassword != null)
			RuntimeStorage.get().getLogin().setApiPass(erpPassword);
		B1IO.resetIoClients();
		Ui.await((r, e) -> B1IO.getSlInputClient().login(() -> r.run(null), e));
		Ui.await((r, e) -> B1IO.in().initialize(false, () -> r.run(null), e));
	}

	@Test
	public void companyWithoutSqlDbListsWarehousesAndItems() throws Exception
	{
		login("NOSQL", null);

		assertTrue(B1IO.hasSlInputClient());
		List<Warehouse> warehouses = B1IO.in().getCache().activeWarehouses;
		assertEquals("[01, 02]", Fn.map(warehouses, w -> w.code).toString());
		List<ItemStock> stock = Ui.await((r, e) -> B1IO.in().getItemStock(ItemFilter.ALL, warehouses.get(0), r, e));
		Map<String, ItemStock> byCode = Fn.toMap(stock, s -> s.item.code);
		assertEquals(100, byCode.get("A1000").onHand, 0);
		assertEquals("Batch item", byCode.get("B2000").item.name);
		assertEquals(3, byCode.get("S3000").onHand, 0);
	}

	@Test
	public void goodsIssueIsBookedWithItsBatch() throws Exception
	{
		login("NOSQL", null);
		Warehouse main = B1IO.in().getCache().activeWarehouses.get(0);
		BatchStock before = Ui.await((r, e) -> B1IO.in().getBatchStock("B2000", "B-001", main, r, e));
		IgeDoc doc = new IgeDoc();
		doc.date = new Date();
		IgeLine line = new IgeLine();
		line.document = doc;
		line.item = before.batch.item;
		line.itemName = line.item.name;
		line.warehouse = main;
		before.batch.setAssignedQuantity(2);
		line.batches.add(before.batch);

		Ui.await((r, e) -> B1IO.out().createDocument(doc, List.of(line), () -> r.run(null), e));

		assertNotNull(doc.docNum);
		BatchStock after = Ui.await((r, e) -> B1IO.in().getBatchStock("B2000", "B-001", main, r, e));
		assertEquals(before.onHand - 2, after.onHand, 0);
	}

	@Test
	public void wrongErpPasswordIsRefused() throws Exception
	{
		try
		{
			login("NOSQL", "wrong");
			fail("logged in");
		}
		catch (InvalidCredentialsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Login failed"));
		}
	}
}
