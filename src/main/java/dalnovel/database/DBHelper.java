package dalnovel.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import dalnovel.ServerProf;

/**
 * The cloud server's MariaDB database: one JDBC connection with the URL, user and password of
 * ServerProf, opened again when it is closed or no longer valid. Each statement is prepared, with
 * args as the values of its ? marks. A failed statement is logged and gives null (false for
 * queryExist).
 */
public class DBHelper {
	private static Logger logger = Logger.getLogger(DBHelper.class);
	private static DBHelper instance = null;
	private Connection conn = null;

	public static synchronized DBHelper sharedInstance(){
		if(instance==null){
			instance=new DBHelper();
		}
		return instance;
	}

	private Connection connection() throws SQLException{
		if(conn==null || !conn.isValid(2)){
			ServerProf prof=ServerProf.sharedInstance();
			conn=DriverManager.getConnection(prof.dbUrl, prof.dbUser, prof.dbPassword);
		}
		return conn;
	}

	private PreparedStatement prepare(String sql,Object[] args) throws SQLException{
		PreparedStatement st=connection().prepareStatement(sql);
		for(int i=0;i<args.length;i++)
			st.setObject(i+1, args[i]);
		return st;
	}

	/** The rows of sql; the caller hands the result to closeResultSet. */
	public synchronized ResultSet query(String sql,Object... args){
		try {
			PreparedStatement st=prepare(sql, args);
			st.closeOnCompletion();
			return st.executeQuery();
		} catch (SQLException e) {
			logger.error("query "+sql, e);
			return null;
		}
	}

	public synchronized boolean queryExist(String sql,Object... args){
		ResultSet rs=query(sql, args);
		try {
			return rs!=null && rs.next();
		} catch (SQLException e) {
			logger.error("queryExist "+sql, e);
			return false;
		} finally {
			closeResultSet(rs);
		}
	}

	/** The columns keys of the first row, null when there is none. */
	public synchronized Map<String,Object> queryItem(String sql,String[] keys,Object... args){
		List<Map<String,Object>> list=queryList(sql, keys, args);
		return list==null?null:list.get(0);
	}

	/** The columns keys of every row, null when there is none. */
	public synchronized List<Map<String,Object>> queryList(String sql,String[] keys,Object... args){
		List<Map<String,Object>> list=new ArrayList<Map<String,Object>>();
		ResultSet rs=query(sql, args);
		try {
			while(rs!=null && rs.next()){
				Map<String,Object> map=new HashMap<String,Object>();
				for(String key:keys){
					map.put(key, rs.getObject(key));
				}
				list.add(map);
			}
		} catch (SQLException e) {
			logger.error("queryList "+sql, e);
			list.clear();
		} finally {
			closeResultSet(rs);
		}
		return list.isEmpty()?null:list;
	}

	public synchronized void update(String sql,Object... args){
		try (PreparedStatement st=prepare(sql, args)) {
			st.executeUpdate();
		} catch (SQLException e) {
			logger.error("update "+sql, e);
		}
	}

	public void closeResultSet(ResultSet rs){
		if(rs==null)
			return;
		try {
			rs.close();
		} catch (SQLException e) {
			logger.error("closeResultSet", e);
		}
	}
}
