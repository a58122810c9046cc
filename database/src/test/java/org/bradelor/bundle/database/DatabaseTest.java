/*
 * Exercises the database layer against a real HSQLDB database opened once for the class. ItemDAO
 * is a minimal DAO over one text table: its Item holder supplies the SQL for each action, binds
 * its Object[] as positional parameters and reads back one name. The tests cover the full round
 * trip, how failures surface, calls held while access is closed, and a row kept past two hundred
 * updates.
 */
package org.bradelor.bundle.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The database layer over HSQLDB: a table DAO's insert, select, update and delete through the
 * shared DatabaseServiceProvider, connected as DatabaseActivator connects it.
 */
public class DatabaseTest {

	/** A text table with an identity key, as the parts' DAOs make them. */
	static class ItemDAO extends DAO {
		/**
		 * m_obj holds the parameters in placeholder order, so UPDATE takes {name, id}, not {id,
		 * name}.
		 */
		class Item extends DAOTransactionHolder {
			Item(Object obj, int action) {
				super(obj, action);
			}

			public String getSQL() {
				switch (m_action) {
				case INSERT: return "INSERT INTO ITEM (ITEMNAME) VALUES (?)";
				case UPDATE: return "UPDATE ITEM SET ITEMNAME=? WHERE ITEMID=?";
				case SELECT: return "SELECT ITEMNAME FROM ITEM WHERE ITEMID=?";
				// DELETE and any other action fall to the delete statement.
				default: return "DELETE FROM ITEM WHERE ITEMID=?";
				}
			}

			public void doParameterBinding(PreparedStatement stmt) throws SQLException {
				Object[] args = (Object[]) m_obj;
				for (int i = 0; i < args.length; i++) {
					stmt.setObject(i + 1, args[i]);
				}
			}

			public Object readResults(ResultSet rs) throws SQLException {
				// Reads only the first column of the first row; null when no row matched, which is
				// how a deleted id reads back.
				return rs.next() ? rs.getString(1) : null;
			}
		}

		protected void initCheckDBTable() throws DAOException {
			try {
				// Probes the table with a select of id 0; if that throws, the table is dropped and
				// rebuilt as a text table backed by item.csv.
				select(new Item(new Object[] {Integer.valueOf(0)}, SELECT));
			} catch (DAOException e) {
				dropTable("ITEM");
				execute("CREATE TEXT TABLE ITEM (ITEMID IDENTITY, ITEMNAME VARCHAR(32))");
				setTable("ITEM", "item.csv");
			}
		}

		Integer add(String name) throws DAOException {
			// The insert yields the generated identity key as an Integer.
			return (Integer) insert(new Item(new Object[] {name}, INSERT));
		}

		String name(Integer id) throws DAOException {
			return (String) select(new Item(new Object[] {id}, SELECT));
		}

		void rename(Integer id, String name) throws DAOException {
			update(new Item(new Object[] {name, id}, UPDATE));
		}

		void remove(Integer id) throws DAOException {
			delete(new Item(new Object[] {id}, DELETE));
		}
	}

	@BeforeClass
	public static void connect() throws Exception {
		// DatabaseActivator.log needs the bundle's context; this one offers no LogService.
		Field context = DatabaseActivator.class.getDeclaredField("m_context");
		context.setAccessible(true);
		context.set(null, Proxy.newProxyInstance(DatabaseTest.class.getClassLoader(),
				new Class[] {BundleContext.class}, (proxy, method, args) -> null));
		new File("item.csv").delete();
		DatabaseServiceProvider.setFileNamePrefix("test" + System.currentTimeMillis());
		DatabaseServiceProvider.connect();
		DatabaseServiceProvider.openAccess();
	}

	@AfterClass
	public static void shutdown() throws Exception {
		DatabaseServiceProvider.shutdown(true);
	}

	@Test
	public void insertReturnsTheKeyThenSelectUpdateDelete() throws Exception {
		ItemDAO dao = new ItemDAO();
		Integer lamp = dao.add("lamp");
		Integer fan = dao.add("fan");
		// Identity keys are consecutive: the second insert gets the first key plus one.
		assertEquals(lamp.intValue() + 1, fan.intValue());
		assertEquals("lamp", dao.name(lamp));
		dao.rename(lamp, "heater");
		assertEquals("heater", dao.name(lamp));
		dao.remove(lamp);
		assertNull(dao.name(lamp));
		assertEquals("fan", dao.name(fan));
	}

	@Test
	public void failedStatementThrowsAndSilentVariantsReturnNull() throws Exception {
		ItemDAO dao = new ItemDAO();
		// More values than the statement has placeholders, so it fails and the DAOException
		// carries the SQLException.
		ItemDAO.Item bad = dao.new Item(new Object[] {"x", "y", "z"}, DAO.UPDATE);
		try {
			dao.update(bad);
			fail("DAOException expected");
		} catch (DAOException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
		// The silent variants meet the same kinds of failure but return null instead of throwing.
		assertNull(dao.silentInsert(dao.new Item(new Object[] {"lamp", "extra"}, DAO.INSERT)));
		assertNull(dao.silentSelect(dao.new Item(new Object[] {"not a number"}, DAO.SELECT)));
	}

	@Test
	public void closedAccessHoldsCallsUntilOpenedAgain() throws Exception {
		ItemDAO dao = new ItemDAO();
		Integer id = dao.add("held");
		String[] read = new String[1];
		Thread t = new Thread(() -> read[0] = (String) dao.silentSelect(dao.new Item(new Object[] {id}, DAO.SELECT)));
		DatabaseServiceProvider.closeAccess();
		try {
			t.start();
			// After 300 ms the select is still waiting, which shows closeAccess holds DAO calls;
			// the finally reopens access so later tests do not hang.
			t.join(300);
			assertTrue(t.isAlive());
		} finally {
			DatabaseServiceProvider.openAccess();
		}
		t.join(5000);
		assertEquals("held", read[0]);
	}

	@Test
	public void rowsSurviveTheCycleAfterTwoHundredActions() throws Exception {
		ItemDAO dao = new ItemDAO();
		Integer id = dao.add("kept");
		// i runs from 0 to 200, so 201 updates pass two hundred and the last name written is
		// kept200.
		for (int i = 0; i < 201; i++) {
			dao.rename(id, "kept" + i);
		}
		assertEquals("kept200", dao.name(id));
		// The next key follows directly, so the identity counter was kept as well.
		assertEquals(id.intValue() + 1, dao.add("next").intValue());
	}
}
