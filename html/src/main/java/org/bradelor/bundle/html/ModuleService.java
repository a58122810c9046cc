/*
 * Stores module placements (a module name, group, display order and parameter string) in a MODULES
 * text table, and matches them against HTMLModule services registered with the OSGi framework.
 * Callers use the single shared instance. Each entry method builds a ModuleDAO that carries an
 * action and a key, then passes it to an inherited silent runner. The DAO supplies the SQL, binds
 * its parameters and turns result rows back into ModuleEntry objects. initCheckDBTable probes the
 * table and rebuilds it when the probe fails, while getModules and getModuleContent look up live
 * modules through the bundle context.
 */
package org.bradelor.bundle.html;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.bradelor.bundle.database.DAO;
import org.bradelor.bundle.database.DAOException;
import org.bradelor.bundle.database.DAOTransactionHolder;
import org.bradelor.utils.html.Select;
import org.bradelor.utils.html.skin.Skin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

public class ModuleService extends DAO {

	private static ModuleService m_instance = null;
	
	private static final String CREATE_MODS = "CREATE TEXT TABLE MODULES (MODID IDENTITY, MODNAME " +
												"VARCHAR(64), MODGROUP VARCHAR(64), MODORDER INTEGER, MODPARAMS " +
												"VARCHAR(255))";
	private static final String MODS_TABLE = "MODULES";
	private static final String MODS_TABLE_FILE = "modules.csv";
	
	private static final class ModuleDAO extends DAOTransactionHolder {

		/**
		 * Set only by the group constructor. When m_obj is null, SELECT filters on this group and
		 * binds it as the first parameter.
		 */
		private String m_byGroup = null;
		
		protected ModuleDAO() {
			super(null, SELECT);
		}

		protected ModuleDAO(String group) {
			super(null, SELECT);
			m_byGroup = group;
		}
		
		protected ModuleDAO(ModuleEntry me,
							int action) {
			super(me, action);
		}
		
		/**
		 * The id is boxed into m_obj. For SELECT, a non-null m_obj gives a single-row query, so
		 * readResults returns one entry rather than a list.
		 */
		protected ModuleDAO(int modId,
							int action) {
			super(new Integer(modId), action);
		}
		
		public String getSQL() {
			// actions: 1 = add, 2 = update, 3 = get, 4 = delete
			switch(m_action) {
				case INSERT:
					return "INSERT INTO MODULES (MODNAME, MODGROUP, MODORDER, MODPARAMS) VALUES " +
						   "(?, ?, ?, ?)";
				case UPDATE:
					return "UPDATE MODULES SET MODNAME=?, MODGROUP=?, MODORDER=?, " +
						   "MODPARAMS=? WHERE MODID=?";
				case SELECT:
					StringBuffer sql = new StringBuffer("SELECT MODID, MODNAME, " +
														"MODGROUP, MODORDER, MODPARAMS FROM " +
														"MODULES");
					// The id filter is checked before the group filter, and with neither set every
					// row is read. For group "left" the result is "... FROM MODULES WHERE
					// MODGROUP=? ORDER BY MODORDER ASC".
					if(m_obj != null) {
						sql.append(" WHERE MODID=?");
					}
					else if(m_byGroup != null) {
						sql.append(" WHERE MODGROUP=?");
					}
					sql.append(" ORDER BY MODORDER ASC");
					return sql.toString();
				case DELETE:
					return "DELETE FROM MODULES WHERE MODID = ?";
				default:
					break;
			}
			return null;
		}

		public void doParameterBinding(PreparedStatement stmt) throws SQLException {
			switch(m_action) {
				case INSERT:
				case UPDATE:
					// add/update....
					ModuleEntry me = (ModuleEntry)m_obj;
					stmt.setString(1, me.getModuleName());
					stmt.setString(2, me.getGroup());
					stmt.setInt(3, me.getOrder());
					stmt.setString(4, me.getParamStr());
					// Only UPDATE has a fifth placeholder, for the MODID key. INSERT binds four
					// values because MODID is an IDENTITY column.
					if(m_action == UPDATE) {
						stmt.setInt(5, me.getId());
					}
					break;
				case SELECT:
				case DELETE:
					// DELETE uses the same binding as an id SELECT: the Integer in m_obj fills
					// placeholder 1.
					if(m_obj != null) {
						Integer id = (Integer)m_obj;
						stmt.setInt(1, id.intValue());
					}
					else if(m_byGroup != null) {
						stmt.setString(1, m_byGroup);
					}
					break;
				default:
					break;
			}
		}

		public Object readResults(ResultSet rs) throws SQLException {
			if(m_action == SELECT) {
				// A null m_obj means a list query, by group or of all rows, and no rows gives an
				// empty list. A single lookup with no row falls through to null.
				if(m_obj == null) {
					// list...
					List entries = new ArrayList();
					while(rs.next()) {
						ModuleEntry me = getModuleEntry(rs);
						entries.add(me);
					}
					return entries;
				}
				else {
					// single...
					if(rs.next()) {
						return getModuleEntry(rs);
					}
				}
			}
			return null;
		}
		
		private ModuleEntry getModuleEntry(ResultSet rs) throws SQLException {
			// These column indexes follow the order of the SELECT column list, so reordering that
			// list means changing them too.
			int id = rs.getInt(1);
			String name = rs.getString(2);
			String group = rs.getString(3);
			int order = rs.getInt(4);
			String paramStr = rs.getString(5);
			ModuleEntry entry = new ModuleEntry();
			entry.setId(id);
			entry.setModuleName(name);
			entry.setGroup(group);
			entry.setOrder(order);
			entry.setParamStr(paramStr);
			return entry;
		}
		
	}
	
	private ModuleService() {
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized ModuleService getInstance() {
		if(m_instance == null) {
			m_instance = new ModuleService();
		}
		return m_instance;
	}

	public List getModules() {
		BundleContext context = HTMLActivator.getContext();
		try {
			// A null filter asks for every service registered under the HTMLModule interface name.
			// If none are found, or the lookup throws, the method returns null rather than an
			// empty list.
			ServiceReference[] refs = context.getServiceReferences(HTMLModule.class.getName(), null);
			if(refs != null && refs.length > 0) {
				List mods = new ArrayList();
				for(int i = 0; i < refs.length; i++) {
					mods.add(context.getService(refs[i]));
				}
				return mods;
			}
		}
		catch(Exception e) {
			LogService log = HTMLActivator.getLogService();
			if(log != null) log.log(LogService.LOG_ERROR, "Failed to get HTMLModule services", e);
		}
		return null;
	}
	
	public Select getModuleSelect(String prefix,
								  String cur) {
		// The current value is wrapped in a one-element array for Select. Option values are the
		// module names in service order, so two modules give two names.
		Object[] curVal = new Object[1];
		curVal[0] = cur;
		List mods = getModules();
		if(mods != null) {
			Object[] vals = new Object[mods.size()];
			int count = 0;
			Iterator iter = mods.iterator();
			while(iter.hasNext()) {
				HTMLModule mod = (HTMLModule)iter.next();
				vals[count] = mod.getName();
				count++;
			}
			return new Select(prefix, false, curVal, vals);
		}
		return null;
	}
	
	public void addModuleEntry(String group,
							   String modName,
							   Map params,
							   int order) {
		ModuleEntry me = new ModuleEntry();
		me.setGroup(group);
		me.setModuleName(modName);
		// When bound, MODPARAMS is written from getParamStr() on this entry.
		me.setParams(params);
		me.setOrder(order);
		ModuleDAO ins = new ModuleDAO(me, INSERT);
		silentInsert(ins);
	}
	
	public ModuleEntry getModuleEntry(int id) {
		ModuleDAO get = new ModuleDAO(id, SELECT);
		return (ModuleEntry)silentSelect(get);
	}
	
	public void updateModuleEntry(ModuleEntry me) {
		ModuleDAO up = new ModuleDAO(me, UPDATE);
		silentUpdate(up);
	}
	
	public void removeModuleEntry(int id) {
		ModuleDAO del = new ModuleDAO(id, DELETE);
		silentDelete(del);
	}
	
	public List getModuleEntries(String group) {
		ModuleDAO get = new ModuleDAO(group);
		return (List)silentSelect(get);
	}

	protected void initCheckDBTable() throws DAOException {
		try {
			ModuleDAO get = new ModuleDAO();
			// Any exception from this full select counts as a missing table. The table is dropped
			// first, so the create does not collide with leftovers, and is then linked to
			// modules.csv.
			select(get);
		}
		catch (Exception e) {
			// Table missing or unreadable: recreate it
			dropTable(MODS_TABLE);
			execute(CREATE_MODS);
			setTable(MODS_TABLE, MODS_TABLE_FILE);
		}
		
	}
	
	public String getModuleContent(ModuleEntry ent,
								   Skin skin) {
		HTMLModule mod = null;
		BundleContext context = HTMLActivator.getContext();
		try {
			ServiceReference[] refs = context.getServiceReferences(HTMLModule.class.getName(), null);
			if(refs != null && refs.length > 0) {
				for(int i = 0; i < refs.length; i++) {
					HTMLModule candidate = (HTMLModule) context.getService(refs[i]);
					// The first service whose name matches wins. With no match or a failed lookup,
					// null is returned.
					if(candidate != null && candidate.getName().equals(ent.getModuleName())) {
						mod = candidate;
						break;
					}
				}
			}
		}
		catch(Exception e) {
			LogService log = HTMLActivator.getLogService();
			if(log != null) log.log(LogService.LOG_ERROR, "Failed to get HTMLModule service", e);
		}
		if(mod != null) {
			return mod.getHTML(ent.getParams(), skin);
		}
		return null;
	}
}
