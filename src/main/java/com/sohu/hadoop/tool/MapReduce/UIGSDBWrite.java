/*
 * Holds one database row of date, productId, key and value. write(PreparedStatement) binds the
 * four fields as parameters 1 to 4. The Writable side serializes only key and value.
 * readFields(ResultSet) fills key and value from columns 3 and 4.
 */
package com.sohu.hadoop.tool.MapReduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.lib.db.DBWritable;

public class UIGSDBWrite implements Writable, DBWritable {

	  String key;
      int value;
      String date;
      String productId;
	  public UIGSDBWrite(String date, String productId,String key,int value) {
	    this.key = key;
	    this.value = value;
	    this.date = date;
	    this.productId = productId;
	  }

	  @Override
	  public void readFields(DataInput in) throws IOException {
	  }

	  @Override
	  public void write(DataOutput out) throws IOException {
	    // Only key and value go into the stream; date and productId are not written.
	    Text.writeString(out, key);
	    out.writeInt(value);
	  }

	  @Override
	  public void readFields(ResultSet resultSet) throws SQLException  {
		  // Column positions 3 and 4 match the parameter positions that write(PreparedStatement)
		  // uses for key and value.
		  key = resultSet.getString(3);
		  value = resultSet.getInt(4);
	  }
	  
	  @Override
	  public void write(PreparedStatement statement) throws SQLException {
		// Parameter order must match the column order of the insert statement the database output
		// runs: date, productId, key, value.
		statement.setString(1, date);
		statement.setString(2, productId);
	    statement.setString(3, key);
	    statement.setInt(4, value);
	  }
	  
	  /**
	   * Prints only key and value, separated by a space.
	   */
	  public String toString(){
		  return key+" "+value;
	  }
}
