package shapedisplist;

import DbMAP.utils.MemShape;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Vector;

/**
 * Reads ESRI shapefiles for the SHAPEFILE custom layers: the geometry from the .shp, the attributes
 * from the .dbf. getDisplist answers as the servlet does, "SIT_RETCODE:0|*|" followed by one
 * displist record per shape, whose field values are "*" and the shape's 1-based record number; that
 * number is the id that getFields(shpName, n) takes.
 */
public class shapefile2displist {

	private static final String HEADER = "SIT_RETCODE:0|*|";

	/**
	 * The records whose bounding box meets x1,y1-x2,y2 (all zeros: every record) and that match
	 * where (FIELD|CONTAINS, EQUAL or STARTS|VALUE, without regard to case; null: every record).
	 * The same bytes go to out, when given, as they are produced; out is left open.
	 */
	public static byte[] getDisplist(String fileName, PipedOutputStream out, double x1, double y1, double x2, double y2, String where) throws IOException {
		String[][] dbf = readDbf(fileName);
		ByteBuffer shp = read(fileName, ".shp");
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		write(result, out, HEADER.getBytes("ISO-8859-1"));
		boolean allBox = x1 == 0 && y1 == 0 && x2 == 0 && y2 == 0;
		shp.position(100);
		while (shp.remaining() >= 12) {
			shp.order(ByteOrder.BIG_ENDIAN);
			int recNo = shp.getInt();
			int next = shp.position() + 4 + 2 * shp.getInt();
			shp.order(ByteOrder.LITTLE_ENDIAN);
			MemShape shape = readShape(shp);
			shp.position(next);
			if (shape != null && (allBox || (shape.xmax >= x1 && shape.xmin <= x2 && shape.ymax >= y1 && shape.ymin <= y2))
					&& matches(dbf, recNo, where)) {
				shape.AddFieldValue("*");
				shape.AddFieldValue(String.valueOf(recNo));
				write(result, out, shape.GetData(0, 0, 0));
			}
		}
		return result.toByteArray();
	}

	/** The names of the .dbf fields, as a search filter names them. */
	public static Vector getFieldList(String shpName) throws IOException {
		return row(readDbf(shpName)[0]);
	}

	/** The column titles: the id, then the .dbf fields. */
	public static Vector getFields(String shpName) throws IOException {
		Vector titles = getFieldList(shpName);
		titles.insertElementAt("ID", 0);
		return titles;
	}

	/** The values of record n (1-based): the id, then the .dbf fields. */
	public static Vector getFields(String shpName, int n) throws IOException {
		String[][] dbf = readDbf(shpName);
		if (n < 1 || n >= dbf.length) {
			throw new IOException("No record " + n + " in " + shpName);
		}
		Vector values = row(dbf[n]);
		values.insertElementAt(String.valueOf(n), 0);
		return values;
	}

	private static Vector row(String[] cells) {
		Vector v = new Vector();
		for (int i = 0; i < cells.length; i++) {
			v.addElement(cells[i]);
		}
		return v;
	}

	private static void write(ByteArrayOutputStream result, PipedOutputStream out, byte[] bytes) throws IOException {
		result.write(bytes);
		if (out != null) {
			out.write(bytes);
		}
	}

	private static boolean matches(String[][] dbf, int recNo, String where) {
		if (where == null) {
			return true;
		}
		String[] w = where.split("\\|", 3);
		if (w.length < 3 || recNo < 1 || recNo >= dbf.length) {
			return false;
		}
		for (int f = 0; f < dbf[0].length; f++) {
			if (dbf[0][f].equalsIgnoreCase(w[0].trim())) {
				String value = dbf[recNo][f].toUpperCase();
				String wanted = w[2].trim().toUpperCase();
				if (w[1].equals("CONTAINS")) {
					return value.indexOf(wanted) >= 0;
				} else if (w[1].equals("EQUAL")) {
					return value.equals(wanted);
				} else if (w[1].equals("STARTS")) {
					return value.startsWith(wanted);
				}
			}
		}
		return false;
	}

	/** One shape record's content (Z and M values are ignored); null for a null or unknown shape. */
	private static MemShape readShape(ByteBuffer shp) {
		int type = shp.getInt();
		int kind = type < 30 ? type % 10 : 0;
		MemShape shape;
		if (kind == 1) {
			shape = new MemShape(MemShape.MEM_SHAPE_TYPE_POINT, 0);
			shape.AddPoint(shp.getDouble(), shp.getDouble());
			shape.xmin = shape.xmax = shape.GetX(0);
			shape.ymin = shape.ymax = shape.GetY(0);
			return shape;
		}
		if (kind != 3 && kind != 5 && kind != 8) {
			return null;
		}
		shape = new MemShape(kind == 3 ? MemShape.MEM_SHAPE_TYPE_ARC : kind == 5 ? MemShape.MEM_SHAPE_TYPE_POLYGON : MemShape.MEM_SHAPE_TYPE_POINT, 0);
		shape.xmin = shp.getDouble();
		shape.ymin = shp.getDouble();
		shape.xmax = shp.getDouble();
		shape.ymax = shp.getDouble();
		int numParts = kind == 8 ? 1 : shp.getInt();
		int numPoints = shp.getInt();
		int[] parts = new int[numParts + 1];
		for (int p = 0; p < numParts && kind != 8; p++) {
			parts[p] = shp.getInt();
		}
		parts[numParts] = numPoints;
		int pointsAt = shp.position();
		// one subpart per part; polygon rings closed by their first point
		shape.NumOfSubParts = numParts;
		shape.SubPartOffset = new int[numParts];
		for (int p = 0; p < numParts; p++) {
			shape.SubPartOffset[p] = shape.NumOfPoints;
			for (int i = parts[p]; i < parts[p + 1]; i++) {
				shape.AddPoint(shp.getDouble(pointsAt + 16 * i), shp.getDouble(pointsAt + 16 * i + 8));
			}
			int first = shape.SubPartOffset[p];
			int last = shape.NumOfPoints - 1;
			if (kind == 5 && (shape.GetX(first) != shape.GetX(last) || shape.GetY(first) != shape.GetY(last))) {
				shape.AddPoint(shape.GetX(first), shape.GetY(first));
			}
		}
		return shape.NumOfPoints > 0 ? shape : null;
	}

	/** The .dbf table: row 0 the field names, row n the trimmed values of record n. */
	private static String[][] readDbf(String name) throws IOException {
		ByteBuffer dbf = read(name, ".dbf");
		int numRecords = dbf.getInt(4);
		int headerLength = dbf.getShort(8) & 0xFFFF;
		int recordLength = dbf.getShort(10) & 0xFFFF;
		int numFields = 0;
		while (dbf.get(32 + 32 * numFields) != 0x0D) {
			numFields++;
		}
		String[][] table = new String[numRecords + 1][numFields];
		int[] lengths = new int[numFields];
		for (int f = 0; f < numFields; f++) {
			table[0][f] = text(dbf, 32 + 32 * f, 11);
			lengths[f] = dbf.get(32 + 32 * f + 16) & 0xFF;
		}
		for (int r = 1; r <= numRecords; r++) {
			int at = headerLength + (r - 1) * recordLength + 1;
			for (int f = 0; f < numFields; f++) {
				table[r][f] = text(dbf, at, lengths[f]);
				at += lengths[f];
			}
		}
		return table;
	}

	private static String text(ByteBuffer buf, int at, int length) throws IOException {
		int end = at;
		while (end < at + length && buf.get(end) != 0) {
			end++;
		}
		return new String(buf.array(), at, end - at, "ISO-8859-1").trim();
	}

	/** The file's bytes, the name's extension (if it is .shp) replaced by ext. */
	private static ByteBuffer read(String name, String ext) throws IOException {
		String base = name.toLowerCase().endsWith(".shp") ? name.substring(0, name.length() - 4) : name;
		return ByteBuffer.wrap(Files.readAllBytes(Paths.get(base + ext))).order(ByteOrder.LITTLE_ENDIAN);
	}
}
