package DbMAP.utils;

import DbMAP.utils.spatial.SpatialTest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/** 
	Defines the in-memory representation of a shape.
*/
public class MemShape {

    /** Defines a point shape type. **/
    public static final int MEM_SHAPE_TYPE_POINT = 1;
    /** Defines an arc (line) shape type. **/
    public static final int MEM_SHAPE_TYPE_ARC = 2;
    /** Defines a polygon shape type. **/
    public static final int MEM_SHAPE_TYPE_POLYGON = 3;

    public int Type;			// the shape type
    public double xmin;		// bounding box min x value
    public double ymin;		// bounding box min y value
    public double xmax;		// bounding box max x value
    public double ymax;		// bounding box max y value
    public int NumOfParts;		// the number of parts
    public int NumOfSubParts;	// the number of subparts
    public int NumOfPoints;	// the number of points (total for all parts)
    public int[] PartOffset;	// the offset of each part in the Coords array
    public int[] SubPartOffset;	// the offset of each subpart in the Coords array
    public double[] Coords;	// the points in all parts

    /** Represents the record when it was changed after loading. **/
    public int Flag;
    /** Defines the bit value used to indicate an edited shape. **/
    public static final int FLAG_MODIFIED = 0x01;

    /** Contains the first field value of the record. **/
    public String FieldValue;

    public String[] FieldValues;	// contains all field values
    protected int NumOfFieldValues;	// the number of stored field values

    public double[] textX = null;
    public double[] textY = null;
    public double[] textRot = null;
    private final int TEXT_CAPACITY = 20;
    private int textCount = 0;

    /** Construct a shape. **/
    public MemShape() {
	// PartOffset, SubPartOffset, Coords and FieldValue stay null here; ReadData fills them.
	Flag = 0;
	FieldValues = new String[255];
	NumOfFieldValues = 0;
	Type = 0;
	NumOfParts = 0;
	NumOfSubParts = 0;
	NumOfPoints = 0;
	xmin = 0;
	ymin = 0;
	xmax = 0;
	ymax = 0;
    }

    /** Construct a shape of a given type and number of points. **/
    public MemShape(int type, int numPoints) {
	FieldValues = new String[255];
	NumOfFieldValues = 0;
	Type = type;
	NumOfParts = 1;
	NumOfSubParts = 1;
	NumOfPoints = numPoints;
	PartOffset = new int[1];
	PartOffset[0] = 0;
	SubPartOffset = new int[1];
	SubPartOffset[0] = 0;
	Coords = null;
	// With zero or negative points Coords stays null until AddPoint allocates it.
	if (NumOfPoints > 0) {
	    Coords = new double[NumOfPoints * 2];
	}
    }

    /** Create a string associated with a field of this shape. **/
    public void AddFieldValue(String s) {
	// There are 255 slots, so a 256th value throws ArrayIndexOutOfBoundsException.
	FieldValues[NumOfFieldValues] = s;
	NumOfFieldValues++;
    }

    /** Create a rectangle from a xmin, ymin, xmax, ymax. **/
    public static MemShape CreateRect(double xmin, double ymin, double xmax, double ymax) {
	// The ring is left open, with no closing copy of the first corner, and the bounding box fields
	// stay 0.
	MemShape rect = new MemShape(MEM_SHAPE_TYPE_POLYGON, 4);
	rect.SetX(0, xmin);
	rect.SetY(0, ymin);
	rect.SetX(1, xmin);
	rect.SetY(1, ymax);
	rect.SetX(2, xmax);
	rect.SetY(2, ymax);
	rect.SetX(3, xmax);
	rect.SetY(3, ymin);
	return rect;
    }

    /** Read a 32-bit integer using little-endian byte order. **/
    protected int ReadLittleInt(DataInputStream in) throws IOException {
	// readByte returns signed values, so each byte is masked to drop sign extension before it is
	// shifted into place. Bytes 01 00 00 00 read as 1. A short stream throws EOFException.
	int b1 = in.readByte();
	int b2 = in.readByte();
	int b3 = in.readByte();
	int b4 = in.readByte();
	return ((b4 << 24) & 0xFF000000)
	       | ((b3 << 16) & 0xFF0000)
	       | ((b2 << 8) & 0xFF00)
	       | (b1 & 0xFF);
    }

    /** Read a 16-bit integer using little-endian byte order. **/
    protected short ReadLittleShort(DataInputStream in) throws IOException {
	int b1 = in.readByte();
	int b2 = in.readByte();
	return (short)(((b2 << 8) & 0xFF00) | (b1 & 0xFF));
    }

    /** Read a 64-bit double-precision from a Little Endian stream. **/
    protected double ReadLittleDouble(DataInputStream in) throws IOException {
	// Same assembly over eight bytes; the resulting bits are then read as an IEEE 754 double.
	long v1 = in.readByte();
	long v2 = in.readByte();
	long v3 = in.readByte();
	long v4 = in.readByte();
	long v5 = in.readByte();
	long v6 = in.readByte();
	long v7 = in.readByte();
	long v8 = in.readByte();
	return Double.longBitsToDouble(
		((v8 << 56) & 0xFF00000000000000L)
		| ((v7 << 48) & 0xFF000000000000L)
		| ((v6 << 40) & 0xFF0000000000L)
		| ((v5 << 32) & 0xFF00000000L)
		| ((v4 << 24) & 0xFF000000L)
		| ((v3 << 16) & 0xFF0000L)
		| ((v2 << 8) & 0xFF00L)
		| (v1 & 0xFFL));
    }

    /** Convert an int value to little-endian byte order. **/
    protected int MakeIntLittleEndian(int v) {
	// Each byte moves to its mirrored position, so 0x11223344 becomes 0x44332211. The masks don't
	// overlap, which makes += act as OR.
	int r = 0;
	r += ((v & 0xff000000) >>> 24);
	r += ((v & 0x00ff0000) >>> 8);
	r += ((v & 0x0000ff00) << 8);
	r += ((v & 0x000000ff) << 24);
	return r;
    }

    /** Convert a short value to little-endian byte order. **/
    protected short MakeShortLittleEndian(short v) {
	// 0x0102 becomes 0x0201. The masks drop the sign bits the short picks up when it is promoted
	// to int.
	short r = 0;
	r += ((v & 0x0000ff00) >>> 8);
	r += ((v & 0x000000ff) << 8);
	return r;
    }

    /** Convert a double value to little-endian byte order. **/
    protected long MakeDoubleLittleEndian(double d) {
	long v = Double.doubleToLongBits(d);
	long r = 0;
	r += ((v & 0xff00000000000000L) >>> 56);
	r += ((v & 0x00ff000000000000L) >>> 40);
	r += ((v & 0x0000ff0000000000L) >>> 24);
	r += ((v & 0x000000ff00000000L) >>> 8);
	r += ((v & 0x00000000ff000000L) << 8);
	r += ((v & 0x0000000000ff0000L) << 24);
	r += ((v & 0x000000000000ff00L) << 40);
	r += ((v & 0x00000000000000ffL) << 56);
	return r;
    }

    /** Generates the byte array associated with this shape. **/
    public byte[] GetData(double floatScale, double floatXShift, double floatYShift) {
	// scale the values
	if (floatScale > 0) {
	    // In-place compaction of the scaled points. m is the next write index, w is the write
	    // index where the current subpart began, and otk counts the points dropped so far.
	    // Afterwards Coords, NumOfPoints and SubPartOffset hold scaled values, so the shape should
	    // not be scaled a second time.
	    int t, w, n, m, v;
	    double xf, yf;
	    double x0, y0, x1, y1;
	    int otk, tk;
	    otk = m = 0;
	    for (t = 0; t < NumOfSubParts; t++) {
		tk = SubPartOffset[t];
		n = NumOfPoints - 1;
		if (t < NumOfSubParts - 1) {
		    n = SubPartOffset[t + 1] - 1;
		}
		// Each subpart start moves down by the number of points dropped before it.
		SubPartOffset[t] -= otk;
		w = m;
		for (v = tk; v <= n; v++) {
		    // Adding 0.5 makes the later (int) cast round non-negative values to the nearest whole
		    // number. With scale 10 and no shift, x = 10.36 becomes 104.1 and is written as 104.
		    xf = (Coords[2 * v] - floatXShift) * (floatScale) + 0.5;
		    // A point is always kept if it starts its subpart. It is also kept if it is the
		    // subpart's last point and fewer than two points have been kept, so a subpart of two
		    // or more points never shrinks below two. The comparison is against the previously
		    // kept, already scaled point, with both values truncated to int.
		    yf = (Coords[2 * v + 1] - floatYShift) * (floatScale) + 0.5;
		    // drop a point that rounds onto the previous one
		    if ((v != tk) &&
			    ((v != n) || (m > w + 1)) &&
			    ((int)xf == (int)Coords[(m - 1) * 2]) &&
			    ((int)yf == (int)Coords[(m - 1) * 2 + 1])) {
			otk++;
		    } else {
			boolean chkcolin = false;
			// drop the middle point of three collinear points
			if (m >= w + 2) {
			    int dx0, dy0, dx1, dy1;
			    x0 = Coords[(m - 2) * 2];
			    y0 = Coords[(m - 2) * 2 + 1];
			    x1 = Coords[(m - 1) * 2];
			    y1 = Coords[(m - 1) * 2 + 1];
			    // Differences are doubled before truncation, so a step of 0.5 or more counts as
			    // movement: 0.7 gives 1, while 0.4 gives 0.
			    dx0 = (int)((x1 - x0) * 2);
			    dy0 = (int)((y1 - y0) * 2);
			    dx1 = (int)((xf - x1) * 2);
			    dy1 = (int)((yf - y1) * 2);
			    // Three points count as collinear when both steps are vertical, both horizontal,
			    // or share one slope. A path that doubles back along the same line also matches.
			    if ((dx0 == 0) && (dx1 == 0)) {
				chkcolin = true;
			    } else if ((dy0 == 0) && (dy1 == 0)) {
				chkcolin = true;
			    } else if ((dx0 != 0) && (dx1 != 0) &&
				    (dy0 != 0) && (dy1 != 0) &&
				    ((double)dx0 / dy0 == (double)dx1 / dy1)) {
				chkcolin = true;
			    }
			}
			// Stepping m back overwrites the middle point with the new one, so the number of kept
			// points is unchanged.
			if (chkcolin) {
			    --m;
			    ++otk;
			}
			Coords[m * 2] = xf;
			Coords[m * 2 + 1] = yf;
			m++;
		    }
		}
	    }
	    NumOfPoints -= otk;
	}
	// The record is a 52-byte header (length, type, four bound doubles and three counts), then 4
	// bytes per part and subpart offset, then 8 or 16 bytes per point. Each field value adds a
	// 2-byte length, its text and a zero byte. One part, one subpart, four double points and the
	// single value "AB" give 52 + 4 + 4 + 64 + 2 + 3 = 129 bytes.
	int NumOfBytes = 4 + // record length
			 4 + // shape type
			 32;    // mins and maxes
	NumOfBytes += 4 +	     // numparts
		      4 +	     // numsubparts
		      4;	     // numpoints
	NumOfBytes += 4 * NumOfParts;    // partoffsets
	NumOfBytes += 4 * NumOfSubParts; // subpartoffsets
	if (floatScale > 0) {
	    NumOfBytes += 8 * NumOfPoints;   // coords (int)
	} else {
	    NumOfBytes += 16 * NumOfPoints;  // coords (double)
	}
	// now add record content
	if (NumOfFieldValues == 0) {
	    NumOfBytes += 2;		// field value prefix
	    NumOfBytes += FieldValue.length() + 1;
	} else {
	    // length prefix of each field value
	    NumOfBytes += 2 * NumOfFieldValues;
	    for (int i = 0; i < NumOfFieldValues; i++) {
		NumOfBytes += FieldValues[i].length() + 1;
	    }
	}
	// now write it out
	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(buffer);
	// DataOutputStream writes big-endian, so each value is byte-swapped first and lands
	// little-endian on the stream. The stream writes into memory, so the empty IOException handler
	// is not expected to run.
	try {
	    out.writeInt(MakeIntLittleEndian(NumOfBytes));
	    out.writeInt(MakeIntLittleEndian(Type));
	    out.writeLong(MakeDoubleLittleEndian(xmin));
	    out.writeLong(MakeDoubleLittleEndian(ymin));
	    out.writeLong(MakeDoubleLittleEndian(xmax));
	    out.writeLong(MakeDoubleLittleEndian(ymax));
	    out.writeInt(MakeIntLittleEndian(NumOfParts));
	    out.writeInt(MakeIntLittleEndian(NumOfSubParts));
	    out.writeInt(MakeIntLittleEndian(NumOfPoints));
	    for (int i = 0; i < NumOfParts; i++) {
		out.writeInt(MakeIntLittleEndian(PartOffset[i]));
	    }
	    for (int i = 0; i < NumOfSubParts; i++) {
		out.writeInt(MakeIntLittleEndian(SubPartOffset[i]));
	    }
	    if (floatScale > 0) {
		for (int i = 0; i < NumOfPoints; i++) {
		    // written as ints in order x, y
		    out.writeInt(MakeIntLittleEndian((int)(Coords[i * 2])));
		    out.writeInt(MakeIntLittleEndian((int)(Coords[i * 2 + 1])));
		}
	    } else {
		for (int i = 0; i < NumOfPoints; i++) {
		    // written as doubles in order x, y
		    out.writeLong(MakeDoubleLittleEndian(Coords[i * 2]));
		    out.writeLong(MakeDoubleLittleEndian(Coords[i * 2 + 1]));
		}
	    }
	    // update the record values
	    if (NumOfFieldValues == 0) {
		// The length prefix counts the terminating zero byte. writeBytes keeps only the low 8 bits
		// of each char, so the byte count equals length().
		out.writeShort(MakeShortLittleEndian((short)(FieldValue.length() + 1)));
		out.writeBytes(FieldValue);
		out.writeByte(0);
	    } else {
		for (int i = 0; i < NumOfFieldValues; i++) {
		    out.writeShort(MakeShortLittleEndian((short)(FieldValues[i].length() + 1)));
		    out.writeBytes(FieldValues[i]);
		    out.writeByte(0);
		}
	    }
	    out.flush();
	} catch (IOException e) {
	}
	return buffer.toByteArray();
    }

    /** Duplicates every point inside a subpart that repeats the first
	point of that subpart.
    */
    public void cleanUp() {
	int i, i1, i2, n;
	double dx, dy;
	for (i = 0; i < NumOfSubParts; i++) {
	    i1 = SubPartOffset[i];		// start of subpart
	    if (i < NumOfSubParts - 1) {
		n = SubPartOffset[i + 1];
	    } else {
		n = NumOfPoints;
	    }
	    for (i2 = i1 + 1; i2 < n - 1; i2++) {
		dx = Coords[i2 * 2];
		dy = Coords[i2 * 2 + 1];
		if (dx == Coords[i1 * 2] && dy == Coords[i1 * 2 + 1]) {
		    // insert a repeat point
		    double tmp[] = new double[(NumOfPoints + 1) * 2];
		    for (int i3 = 0; i3 <= (i2 * 2 + 1); i3++) {
			tmp[i3] = Coords[i3];
		    }
		    tmp[(i2 + 1) * 2] = tmp[i2 * 2];
		    tmp[(i2 + 1) * 2 + 1] = tmp[i2 * 2 + 1];
		    // Skip the inserted copy. n and the offsets of later subparts grow by one to match.
		    i2++;
		    n++;
		    NumOfPoints++;
		    for (int i3 = (i2 + 1) * 2; i3 < NumOfPoints * 2; i3++) {
			tmp[i3] = Coords[i3 - 2];
		    }
		    Coords = tmp;
		    for (int i3 = i + 1; i3 < NumOfSubParts; i3++) {
			SubPartOffset[i3] = SubPartOffset[i3] + 1;
		    }
		}
	    }
	}
    }

    /** Removes a point that repeats the point before it, except at the
	start of a subpart and at the second point of a two-point subpart.
    */
    private void removeRepeatedPoints() {
	int k, j, n;
	boolean isBegin, isEnd;
	for (k = 1; k < NumOfPoints; k++) {
	    j = k - 1;
	    isBegin = isEnd = false;
	    for (n = 0; n < NumOfSubParts; n++) {
		if (k == SubPartOffset[n]) {
		    isBegin = true;
		} else if (k == SubPartOffset[n] + 1) {
		    int m = ((n < NumOfSubParts - 1) ? SubPartOffset[n + 1] : NumOfPoints);
		    if (k == m - 1) {
			isEnd = true;
		    }
		}
	    }
	    if (isBegin || isEnd) {
		continue;
	    }

	    if (Coords[k * 2] == Coords[j * 2] &&
		    Coords[k * 2 + 1] == Coords[j * 2 + 1]) {

		for (n = k + 1; n < NumOfPoints; n++) {
		    int m = n - 1;
		    Coords[m * 2] = Coords[n * 2];
		    Coords[m * 2 + 1] = Coords[n * 2 + 1];
		}
		for (n = 0; n < NumOfSubParts; n++) {
		    if (SubPartOffset[n] >= k) {
			SubPartOffset[n] -= 1;
		    }
		}
		// Recheck the same index, which now holds the point that followed the removed one.
		k--;
		NumOfPoints--;
	    }
	}
    }

    /**
     * Reads the shape and its field values from the specified stream.
     * Returns the record length, or -1 on failure.
     */
    public int ReadData(InputStream f, double floatScale, double floatXShift, double floatYShift) {
	int NumOfBytes = 0;
	NumOfFieldValues = 0;

	// make sure the specified input stream is valid
	if (f == null) {
	    return -1;
	}
	DataInputStream in = new DataInputStream(f);
	try {
	    // read the header values
	    NumOfBytes = ReadLittleInt(in);
	    Type = ReadLittleInt(in);
	    xmin = ReadLittleDouble(in);
	    ymin = ReadLittleDouble(in);
	    xmax = ReadLittleDouble(in);
	    ymax = ReadLittleDouble(in);
	    NumOfParts = ReadLittleInt(in);
	    NumOfSubParts = ReadLittleInt(in);
	    NumOfPoints = ReadLittleInt(in);
	    // Checked before any array is allocated, so negative or oversized counts from a corrupt
	    // record return -1.
	    if (!countsFitRecord(NumOfBytes, floatScale)) {
		return -1;
	    }
	    PartOffset = new int[NumOfParts];
	    // read the part offsets
	    for (int i = 0; i < NumOfParts; i++) {
		PartOffset[i] = ReadLittleInt(in);
	    }
	    // read the subpart offsets
	    SubPartOffset = new int[NumOfSubParts];
	    for (int i = 0; i < NumOfSubParts; i++) {
		SubPartOffset[i] = ReadLittleInt(in);
	    }

	    int vt, ve;
	    vt = ve = 0;
	    // read the coords
	    Coords = new double[NumOfPoints * 2];
	    for (int i = 0; i < NumOfPoints; i++) {
		if (floatScale > 0) {
		    vt = ReadLittleInt(in);
		    ve = ReadLittleInt(in);
		    // Reverses the scaling done in GetData: a stored 104 with scale 10 and no shift reads
		    // back as 10.4.
		    Coords[i * 2] = (vt) / floatScale + floatXShift;
		    Coords[i * 2 + 1] = (ve) / floatScale + floatYShift;
		} else {
		    Coords[i * 2] = ReadLittleDouble(in);
		    Coords[i * 2 + 1] = ReadLittleDouble(in);
		}
	    }
	    // read the first field value
	    short numbytes = ReadLittleShort(in);
	    // numbytes counts the terminating zero byte, which is read and discarded. Each byte is
	    // taken as unsigned and becomes one char from 0 to 255.
	    int b;
	    FieldValue = "";
	    for (int i = 0; i < numbytes - 1; i++) {
		b = in.readByte();
		if (b < 0) {
		    b = 256 + b;
		}
		FieldValue += (char)b;
	    }
	    b = in.readByte(); // get the nul-terminator

	    // compute the number of bytes read
	    int NumOfBytesActuallyRead = 0;

	    // add shape size
	    NumOfBytesActuallyRead += 4 + // record length
				      4 + // shape type
				      32;	 // mins and maxes
	    NumOfBytesActuallyRead += 4 +        // numparts
				      4 +	     // numsubparts
				      4;	     // numpoints
	    NumOfBytesActuallyRead += 4 * NumOfParts;    // partoffsets
	    NumOfBytesActuallyRead += 4 * NumOfSubParts; // subpartoffsets
	    if (floatScale > 0) {
		NumOfBytesActuallyRead += 8 * NumOfPoints;   // coords (int)
	    } else {
		NumOfBytesActuallyRead += 16 * NumOfPoints;  // coords (double)
	    }
	    // now add record content
	    NumOfBytesActuallyRead += 2;		// field value prefix
	    NumOfBytesActuallyRead += FieldValue.length() + 1;

	    // This runs after the byte count above because it can add points, which would inflate the
	    // count of bytes read.
	    cleanUp();

	    // read all the field values
	    if (NumOfBytes > NumOfBytesActuallyRead) {
		// Further values exist only when the declared length exceeds what has been consumed; the
		// first value is then stored as well, so FieldValues holds them all in order. Reading
		// stops once the count reaches or passes the declared length, and the declared length is
		// returned. More than 255 values make AddFieldValue throw, which the last handler turns
		// into -1.
		AddFieldValue(FieldValue);
		while (NumOfBytesActuallyRead < NumOfBytes) {
		    numbytes = ReadLittleShort(in);
		    NumOfBytesActuallyRead += 2;
		    String value = "";
		    for (int i = 0; i < numbytes - 1; i++) {
			b = in.readByte();
			if (b < 0) {
			    b = 256 + b;
			}
			value += (char)b;
			NumOfBytesActuallyRead++;
		    }
		    b = in.readByte(); // get the nul-terminator
		    NumOfBytesActuallyRead++;
		    AddFieldValue(value);
		}
	    }
	} catch (EOFException e) {
	    return -1;
	} catch (IOException e) {
	    System.out.println(e.getMessage());
	    return -1;
	} catch (Exception e) {
	    System.out.println(e.getMessage());
	    return -1;
	}

	return NumOfBytes;
    }

    /** Checks that the part, subpart and point counts are not negative
	and fit within the given record length. **/
    private boolean countsFitRecord(int recordLength, double floatScale) {
	if (NumOfParts < 0 || NumOfSubParts < 0 || NumOfPoints < 0) {
	    return false;
	}
	// Summed in long so large counts can't overflow int: 0x7FFFFFFF points at 16 bytes each is far
	// past int range.
	long needed = 4L + 4L + 32L + 4L + 4L + 4L;
	needed += 4L * NumOfParts;
	needed += 4L * NumOfSubParts;
	needed += (floatScale > 0 ? 8L : 16L) * NumOfPoints;
	return needed <= recordLength;
    }

    /** Adds a point to the end of the Coords array. **/
    public void AddPoint(double x, double y) {
	NumOfPoints++;
	// The array grows to exactly the needed size, so every append past capacity copies the whole
	// array.
	if (Coords == null || NumOfPoints * 2 > Coords.length) {
	    double t[] = new double[NumOfPoints * 2];
	    if (Coords != null) {
		System.arraycopy(Coords, 0, t, 0, Coords.length);
	    }
	    Coords = t;
	}
	Coords[(NumOfPoints - 1) * 2] = x;
	Coords[(NumOfPoints - 1) * 2 + 1] = y;
    }

    /** Insert a point after a certain index in the Coords array. **/
    private void insertPointAfter(double x, double y, int t) {
	NumOfPoints++;
	if (Coords == null || NumOfPoints * 2 > Coords.length) {
	    double z[] = new double[NumOfPoints * 2];
	    if (Coords != null) {
		System.arraycopy(Coords, 0, z, 0, Coords.length);
	    }
	    Coords = z;
	}
	for (int i = NumOfPoints * 2 - 1; i >= (t + 1) * 2; i--) {
	    Coords[i] = Coords[i - 2];
	}
	Coords[(t + 1) * 2] = x;
	Coords[(t + 1) * 2 + 1] = y;
    }

    /** Return the x value of the ith point. **/
    public double GetX(int i) {
	return Coords[i * 2];
    }

    /** Return the y value of the ith point. **/
    public double GetY(int i) {
	return Coords[i * 2 + 1];
    }

    /** Set the x value of the ith point. **/
    public void SetX(int i, double x) {
	Coords[i * 2] = x;
    }

    /** Set the y value of the ith point. **/
    public void SetY(int i, double y) {
	Coords[i * 2 + 1] = y;
    }

    /** Returns the index of the point on this shape closest to x,y. **/
    public int GetNearestPoint(double x, double y) {
	int i;
	double d2;
	// Returns -1 for a shape with no points. On ties the first point wins.
	double d2min = -1.0;
	int ptind = -1;
	for (i = 0; i < NumOfPoints; i++) {
	    d2 = Math.sqrt(Math.pow(x - Coords[i * 2], 2) +
			   Math.pow(y - Coords[i * 2 + 1], 2));
	    if (d2 < d2min || d2min < 0) {
		d2min = d2;
		ptind = i;
	    }
	}
	return ptind;
    }

    /** Add a point on the nearest segment. **/
    public int AddNearestPoint(double x, double y) {
	int i, j, n, ptind;
	double d2, mx, my, bx, by, d2min;
	ptind = -1;
	d2min = -1.0;
	bx = by = 0;
	if (Type == MEM_SHAPE_TYPE_POINT) {
	    return -1;
	}
	// n is the index of the current ring's first point. When point i returns to it, the ring is
	// closed: the edge onward from i would bridge into the next ring, so it is skipped and the
	// next ring starts at i + 1. At the last point, j wraps to the ring start, which closes an
	// open last ring of a polygon; an arc has no such closing edge.
	n = 0;
	// compute segments from point i to point j
	i = 0;
	j = 1;
	while (i < NumOfPoints) {
	    if (j >= NumOfPoints) {
		j = n;
	    }
	    if (i > n &&
		    Coords[i * 2] == Coords[n * 2] &&
		    Coords[i * 2 + 1] == Coords[n * 2 + 1]) {
		// start next segment
		n = i + 1;
	    } else if (Type != MEM_SHAPE_TYPE_ARC || j != n) {
		// average the two points to get the middle of the segment
		mx = (Coords[i * 2] + Coords[j * 2]) / 2;
		my = (Coords[i * 2 + 1] + Coords[j * 2 + 1]) / 2;
		// Distance is measured to each edge's midpoint, and the new point is inserted at the
		// nearest midpoint.
		d2 = Math.sqrt(Math.pow(x - mx, 2) + Math.pow(y - my, 2));
		if (d2 < d2min || d2min < 0) {
		    bx = mx;
		    by = my;
		    d2min = d2;
		    ptind = i;	// insert after the first point
		}
	    }
	    i++;
	    j++;
	}
	if (ptind >= 0) {
	    insertPointAfter(bx, by, ptind);
	    ptind++;		// increment because the point was inserted after
	}
	return ptind;
    }

    /** Remove the point nearest to x,y. **/
    public void RemoveNearestPoint(double x, double y) {
	int i, k, n, ptind, sn;
	ptind = GetNearestPoint(x, y);
	if (ptind < 0) {
	    return;
	}
	// Finds the ring holding ptind: n is its first point and sn its closing copy, or -1 in an open
	// last ring. Removing a ring's first or closing point drops the first point and overwrites the
	// closing copy with the second, so the ring stays closed: A B C A becomes B C B. A ring of
	// just A A loses both points (k = 2).
	n = 0;
	sn = -1;
	for (i = 0; i < NumOfPoints && sn < 0; i++) {
	    if (i != n) {
		if (GetX(i) == GetX(n) && GetY(i) == GetY(n)) {
		    if (i >= ptind) {
			sn = i;
		    } else {
			n = i + 1;
		    }
		}
	    }
	}
	k = 1;
	if (sn >= 0 && (ptind == n || ptind == sn)) {
	    ptind = n;
	    if (sn == n + 1) {
		k = 2;
	    }
	    SetX(sn, GetX(n + 1));
	    SetY(sn, GetY(n + 1));
	}
	// shift the remaining points over the removed ones
	for (i = ptind; i < NumOfPoints - k; i++) {
	    Coords[i * 2] = Coords[(i + k) * 2];
	    Coords[i * 2 + 1] = Coords[(i + k) * 2 + 1];
	}
	NumOfPoints -= k;
    }

    /** Tests to see if shape is correct. **/
    public boolean IsOk() {
	// Minimum point counts are one for a point, two for an arc and three for a polygon. Any other
	// type fails.
	if (Type == MemShape.MEM_SHAPE_TYPE_POINT && NumOfPoints >= 1) {
	    return true;
	} else if (Type == MemShape.MEM_SHAPE_TYPE_ARC && NumOfPoints >= 2) {
	    return true;
	} else if (Type == MemShape.MEM_SHAPE_TYPE_POLYGON && NumOfPoints >= 3) {
	    return true;
	}
	return false;
    }

    /** Returns the Oracle Spatial geometry string. **/
    public String GetSDOString() {
	String sdo_string = "";
	String SDO_GEOMETRY = "";
	StringBuffer sb;

	// A shape that fails IsOk yields an empty string.
	if (!IsOk()) {
	    return sdo_string;
	}
	SDO_GEOMETRY = "";
	if (Type == MemShape.MEM_SHAPE_TYPE_POINT &&
		NumOfPoints > 1) {
	    SDO_GEOMETRY += "2005";
	} else if (Type == MemShape.MEM_SHAPE_TYPE_POINT) {
	    SDO_GEOMETRY += "2001";
	} else if (Type == MemShape.MEM_SHAPE_TYPE_ARC) {
	    SDO_GEOMETRY += "2002";
	} else if (Type == MemShape.MEM_SHAPE_TYPE_POLYGON) {
	    SDO_GEOMETRY += "2003";
	}

	SDO_GEOMETRY += ",NULL,NULL,MDSYS.SDO_ELEM_INFO_ARRAY(";
	if (Type == MemShape.MEM_SHAPE_TYPE_POLYGON) {
	    // one element per ring
	    int first_pt;
	    first_pt = 0;
	    // Each ring start adds an offset counted in ordinates from 1: point i gives i * 2 + 1, so
	    // a ring starting at point 5 gives 11. A closed last ring sets first_pt to NumOfPoints, so
	    // no entry follows it.
	    for (int i = 0; i < NumOfPoints; i++) {
		if (i == first_pt) {
		    if (i > 0) {
			SDO_GEOMETRY += ",";
		    }
		    SDO_GEOMETRY += (i * 2 + 1) + ",1003,1";
		} else if ((i > first_pt) &&
			(Coords[i * 2] == Coords[first_pt * 2]) &&
			(Coords[i * 2 + 1] == Coords[first_pt * 2 + 1])) {
		    // start next segment
		    first_pt = i + 1;
		}
	    }
	} else {
	    // find the offsets based on the number of parts
	    for (int i = 0; i < NumOfSubParts; i++) {
		if (i > 0) {
		    SDO_GEOMETRY += ",";
		}
		SDO_GEOMETRY += (SubPartOffset[i] * 2 + 1) + ",";
		if (Type == MemShape.MEM_SHAPE_TYPE_POINT) {
		    SDO_GEOMETRY += (1 + "," + NumOfPoints);
		} else if (Type == MemShape.MEM_SHAPE_TYPE_ARC) {
		    SDO_GEOMETRY += (2 + "," + 1);
		} else if (Type == MemShape.MEM_SHAPE_TYPE_POLYGON) {
		    SDO_GEOMETRY += (1003 + "," + 1);
		}
	    }
	}

	SDO_GEOMETRY += ")";
	SDO_GEOMETRY += ",MDSYS.SDO_ORDINATE_ARRAY(";
	int firstPt = 0;

	sb = new StringBuffer();
	for (int i = 0; i < NumOfPoints; i++) {
	    if (i > 0) {
		sb.append(",");
	    }

	    // track the first point of the current ring
	    if (i > firstPt && Coords[i * 2] == Coords[firstPt * 2] && Coords[i * 2 + 1] == Coords[firstPt * 2 + 1]) {
		// start next segment
		firstPt = i + 1;
	    }
	    sb.append(Coords[i * 2]);
	    sb.append(",");
	    sb.append(Coords[i * 2 + 1]);
	}
	// if the last ring is not closed, repeat its first point
	if (Type == MEM_SHAPE_TYPE_POLYGON && firstPt < NumOfPoints) {
	    sb.append(",");
	    sb.append(Coords[firstPt * 2]);
	    sb.append(",");
	    sb.append(Coords[firstPt * 2 + 1]);
	}
	SDO_GEOMETRY += (sb.toString());

	// return the geometry string
	sdo_string = "MDSYS.SDO_GEOMETRY(" + SDO_GEOMETRY + "))";
	return sdo_string;
    }

    /** Sets the x, y values of all points matching a certain x, y. **/
    public void SetXY(double x, double y, double nx, double ny) {
	for (int i = 0; i < NumOfPoints; i++) {
	    if (Coords[i * 2] == x && Coords[i * 2 + 1] == y) {
		Coords[i * 2] = nx;
		Coords[i * 2 + 1] = ny;
	    }
	}
    }

    /**
     * A polygon shape can be entered without closing the coordinates
     * of the last outer ring. This method detects that condition
     * and closes that ring.
     */
    public void closeLastPerimeter() {
	if (Type != MEM_SHAPE_TYPE_POLYGON) {
	    return;
	}
	int firstPt = -1;
	for (int i = 0; i < NumOfPoints; i++) {
	    if (firstPt < 0) {
		firstPt = i;
	    } else {
		if (GetX(i) == GetX(firstPt) && GetY(i) == GetY(firstPt)) {
		    // start next segment
		    firstPt = -1;
		}
	    }
	}
	// firstPt is -1 after a closed ring, or else the index of the open ring's first point. Only an
	// open ring of three or more points is closed; A B stays as it is.
	if (firstPt >= 0 && NumOfPoints - firstPt > 2) {
	    // we have a last perimeter
	    // add the first point of the perimeter to close it automatically
	    AddPoint(GetX(firstPt), GetY(firstPt));
	}
    }

    /** Obtain the string containing the subset of coordinates and
	extent information.
    */
    public String GetSDAString() {
	int i;
	StringBuffer sb = new StringBuffer();

	// Recomputes the bounds from the points, overwriting values read from the record.
	computeExtent();

	sb.append("#" + xmin + "|#" + ymin + "|#" + xmax + "|#" + ymax);

	sb.append("|&");
	if (Type == MEM_SHAPE_TYPE_POINT && NumOfPoints == 1) {
	    sb.append("1");
	} else if (Type == MEM_SHAPE_TYPE_ARC) {
	    sb.append("3");
	} else if (Type == MEM_SHAPE_TYPE_POLYGON) {
	    sb.append("5");
	} else {
	    sb.append("8");
	}
	sb.append("|&2");
	if (Type == MEM_SHAPE_TYPE_POINT && NumOfPoints == 1) {
	    sb.append("|#" + GetX(0));
	    sb.append("|#" + GetY(0));
	} else if (Type == MEM_SHAPE_TYPE_ARC) {
	    sb.append("|&" + NumOfSubParts);
	    sb.append("|&" + NumOfPoints);
	    for (i = 0; i < NumOfSubParts - 1; i++) {
		sb.append("|&" + (SubPartOffset[i + 1] - SubPartOffset[i]));
	    }
	    sb.append("|&" + (NumOfPoints - SubPartOffset[NumOfSubParts - 1]));
	    for (i = 0; i < NumOfPoints; i++) {
		sb.append("|#" + GetX(i));
		sb.append("|#" + GetY(i));
	    }
	} else if (Type == MEM_SHAPE_TYPE_POLYGON) {
	    // This local shadows the PartOffset field and holds the index of the current ring's first
	    // point. A ring's count includes its closing point, and an open last ring gets one extra
	    // for the first point appended below. A B C A D E F gives counts 4 and 4 and a total of 8.
	    int PartOffset = 0;
	    int NumOfPartPoints = 0;
	    int NumOfPartSubParts = 0;
	    int addedLastPoint = 0;
	    StringBuffer offsets = new StringBuffer("");
	    for (i = 0; i < NumOfPoints; i++) {
		if (i == PartOffset) {
		    NumOfPartSubParts++;
		    NumOfPartPoints = 0;
		}
		NumOfPartPoints++;
		if (i > PartOffset && GetX(i) == GetX(PartOffset) && GetY(i) == GetY(PartOffset)) {
		    // start next segment
		    PartOffset = i + 1;
		    offsets.append("|&" + NumOfPartPoints);
		} else if (i == NumOfPoints - 1) {
		    // mark to add the first point to the end of the part
		    addedLastPoint = 1;
		    offsets.append("|&" + (NumOfPartPoints + addedLastPoint));
		}
	    }
	    PartOffset = 0;
	    sb.append("|&" + NumOfPartSubParts);
	    sb.append("|&" + (NumOfPoints + addedLastPoint));
	    sb.append(offsets.toString());
	    for (i = 0; i < NumOfPoints; i++) {
		sb.append("|#" + GetX(i));
		sb.append("|#" + GetY(i));

		// track the first point of the current part
		if (i > PartOffset && GetX(i) == GetX(PartOffset) && GetY(i) == GetY(PartOffset)) {
		    // start next segment
		    PartOffset = i + 1;
		} else if (i == NumOfPoints - 1) {
		    // add the first point of the part to close it automatically
		    sb.append("|#" + GetX(PartOffset));
		    sb.append("|#" + GetY(PartOffset));
		}
	    }
	} else {
	    sb.append("|&" + NumOfPoints);
	    // write all the points in order
	    for (i = 0; i < NumOfPoints; i++) {
		sb.append("|#" + GetX(i));
		sb.append("|#" + GetY(i));
	    }
	}
	return sb.toString();
    }

    /** Find the minimum and maximum mins and maxes of the shape. **/
    private void computeExtent() {
	// A shape with no points yields a zero extent.
	xmin = ymin = xmax = ymax = 0;
	for (int i = 0; i < NumOfPoints; i++) {
	    if (i == 0 || GetX(i) < xmin) {
		xmin = GetX(i);
	    }
	    if (i == 0 || GetY(i) < ymin) {
		ymin = GetY(i);
	    }
	    if (i == 0 || GetX(i) > xmax) {
		xmax = GetX(i);
	    }
	    if (i == 0 || GetY(i) > ymax) {
		ymax = GetY(i);
	    }
	}
    }

    /** Compute up to TEXT_CAPACITY text point locations. **/
    public int computeTextPoints(double extent[]) {
	// extent is the view window as xmin, ymin, xmax, ymax; labels whose point falls outside it are
	// dropped. Returns the number of labels stored in textX, textY and textRot.
	int i, j;
	textCount = 0;
	textX = new double[TEXT_CAPACITY];
	textY = new double[TEXT_CAPACITY];
	textRot = new double[TEXT_CAPACITY];

	// find the midpoint of the longest segment of each line
	if (Type == MEM_SHAPE_TYPE_ARC) {
	    textCount = 0;
	    for (i = 0; i < NumOfSubParts && textCount < TEXT_CAPACITY; i++) {
		double longestLen = 0;
		int startPt = SubPartOffset[i];
		int endPt = NumOfPoints;
		if (i < NumOfSubParts - 1) {
		    endPt = SubPartOffset[i + 1];
		}
		for (j = startPt + 1; j < endPt; j++) {
		    if (j == startPt + 1) {
			textCount++;
		    }
		    double thisLen;
		    thisLen = Math.sqrt(Math.pow(GetX(j) - GetX(j - 1), 2) + Math.pow(GetY(j) - GetY(j - 1), 2));
		    if (thisLen > longestLen) {
			longestLen = thisLen;
			textX[textCount - 1] = (GetX(j) + GetX(j - 1)) / 2;
			textY[textCount - 1] = (GetY(j) + GetY(j - 1)) / 2;
			double y, x;
			y = GetY(j) - GetY(j - 1);
			x = GetX(j) - GetX(j - 1);
			if (x == 0) {
			    textRot[textCount - 1] = Math.PI / 2;
			} else {
			    textRot[textCount - 1] = Math.atan(y / x);
			}
			// The net result is the negated segment angle: a segment rising at 45 degrees gives
			// -π/4, a vertical one -π/2 and a horizontal one 0.
			textRot[textCount - 1] = Math.PI - textRot[textCount - 1];
			if (textRot[textCount - 1] > Math.PI / 4) {
			    textRot[textCount - 1] -= Math.PI;
			}
		    }
		}
		if (textX[textCount - 1] < extent[0] || textX[textCount - 1] > extent[2] ||
			textY[textCount - 1] < extent[1] || textY[textCount - 1] > extent[3]) {

		    textCount--;
		}
	    }
	} else if (Type == MEM_SHAPE_TYPE_POLYGON) {
	    // A ring ends when it returns to its first point or at the last point. Each ring's
	    // bounding box is built in slot textCount, which is reused until a label is kept.
	    boolean isFirst = true;
	    double ux = 0, uy = 0;
	    double xxmin[] = new double[TEXT_CAPACITY];
	    double yymin[] = new double[TEXT_CAPACITY];
	    double xxmax[] = new double[TEXT_CAPACITY];
	    double yymax[] = new double[TEXT_CAPACITY];
	    int firstPt = 0;
	    int totalpts = 0;
	    for (i = 0; i < NumOfPoints && textCount < TEXT_CAPACITY; i++) {
		if (isFirst) {
		    firstPt = i;
		    totalpts = 0;
		    isFirst = false;
		    ux = GetX(i);
		    uy = GetY(i);
		    xxmin[textCount] = ux;
		    yymin[textCount] = uy;
		    xxmax[textCount] = ux;
		    yymax[textCount] = uy;
		} else {
		    totalpts++;
		    double tmpx = GetX(i);
		    double tmpy = GetY(i);
		    if (tmpx < xxmin[textCount]) {
			xxmin[textCount] = tmpx;
		    }
		    if (tmpy < yymin[textCount]) {
			yymin[textCount] = tmpy;
		    }
		    if (tmpx > xxmax[textCount]) {
			xxmax[textCount] = tmpx;
		    }
		    if (tmpy > yymax[textCount]) {
			yymax[textCount] = tmpy;
		    }
		    if ((tmpx == ux && tmpy == uy) || i == NumOfPoints - 1) {
			isFirst = true;
		    }
		}
		if (isFirst) {
		    // A ring whose box lies inside a kept label's box, such as a hole, gets no label of
		    // its own.
		    boolean isOverlapped = false;
		    for (int k = 0; k < textCount; k++) {
			if (xxmin[textCount] >= xxmin[k] &&
				yymin[textCount] >= yymin[k] &&
				xxmax[textCount] <= xxmax[k] &&
				yymax[textCount] <= yymax[k]) {
			    isOverlapped = true;
			}
		    }
		    if (!isOverlapped) {
			double[] point = new double[2];
			double[] ext = new double[4];
			double xc, yc;
			ext[0] = xxmin[textCount];
			ext[1] = yymin[textCount];
			ext[2] = xxmax[textCount];
			ext[3] = yymax[textCount];
			xc = (xxmin[textCount] + xxmax[textCount]) / 2;
			yc = (yymin[textCount] + yymax[textCount]) / 2;
			// The box is clamped to the view extent before searching. If no internal point is
			// found, the unclamped box center is used.
			double xxmincheck = ext[0];
			double xxmaxcheck = ext[2];
			double yymincheck = ext[1];
			double yymaxcheck = ext[3];
			if (xxmincheck < extent[0]) {
			    xxmincheck = extent[0];
			}
			if (yymincheck < extent[1]) {
			    yymincheck = extent[1];
			}
			if (xxmaxcheck < extent[0]) {
			    xxmaxcheck = extent[0];
			}
			if (yymaxcheck < extent[1]) {
			    yymaxcheck = extent[1];
			}
			if (xxmincheck > extent[2]) {
			    xxmincheck = extent[2];
			}
			if (yymincheck > extent[3]) {
			    yymincheck = extent[3];
			}
			if (xxmaxcheck > extent[2]) {
			    xxmaxcheck = extent[2];
			}
			if (yymaxcheck > extent[3]) {
			    yymaxcheck = extent[3];
			}
			ext[0] = xxmincheck;
			ext[1] = yymincheck;
			ext[2] = xxmaxcheck;
			ext[3] = yymaxcheck;
			if (!fitTextPoint(point, ext, Coords, firstPt, totalpts,
					  (ext[2] + ext[0]) / 2, (ext[3] + ext[1]) / 2, 0)) {
			    point[0] = xc;
			    point[1] = yc;
			}
			textX[textCount] = point[0];
			textY[textCount] = point[1];
			textRot[textCount] = 0;
			textCount++;
			if (textX[textCount - 1] < extent[0] || textX[textCount - 1] > extent[2] ||
				textY[textCount - 1] < extent[1] || textY[textCount - 1] > extent[3]) {

			    textCount--;
			}
		    }
		}
	    }
	} else {
	    textCount = 1;
	    textX[0] = (xmin + xmax) / 2;
	    textY[0] = (ymin + ymax) / 2;
	    textRot[0] = 0;
	    if (textX[textCount - 1] < extent[0] || textX[textCount - 1] > extent[2] ||
		    textY[textCount - 1] < extent[1] || textY[textCount - 1] > extent[3]) {

		textCount--;
	    }
	}

	return textCount;
    }

    /** Searches the quadrants of the extent, up to three levels deep, for a
	point inside the polygon. **/
    private static boolean fitTextPoint(double xycenter[], double extent[],
					double polycoords[], int start, int count, double xc, double yc, int depth) {
	// Tests the center, then the quadrants in the order (min x, min y), (max x, min y), (min x,
	// max y), (max x, max y), over depths 0 to 3. That is at most 1 + 4 + 16 + 64 = 85 tests.
	// xycenter is written only on success.
	double tSubWidth = extent[2] - extent[0];
	double tSubHeight = extent[3] - extent[1];
	if (depth > 3) {
	    return false;
	}
	boolean textInPolygon = isInternal(polycoords, start, count, xc, yc);
	if (textInPolygon) {
	    xycenter[0] = xc;
	    xycenter[1] = yc;
	}

	if (!textInPolygon) {
	    textInPolygon = fitTextPoint(xycenter,
					 new double[] {extent[0],
						       extent[1],
						       extent[2] - tSubWidth / 2,
						       extent[3] - tSubHeight / 2},
					 polycoords, start, count,
					 xc - (tSubWidth / 4), yc - (tSubHeight / 4), (depth + 1));
	}
	if (!textInPolygon) {
	    textInPolygon = fitTextPoint(xycenter,
					 new double[] {extent[0] + tSubWidth / 2,
						       extent[1],
						       extent[2],
						       extent[3] - tSubHeight / 2},
					 polycoords, start, count,
					 xc + (tSubWidth / 4), yc - (tSubHeight / 4), (depth + 1));
	}
	if (!textInPolygon) {
	    textInPolygon = fitTextPoint(xycenter,
					 new double[] {extent[0],
						       extent[1] + tSubHeight / 2,
						       extent[2] - tSubWidth / 2,
						       extent[3]},
					 polycoords, start, count,
					 xc - (tSubWidth / 4), yc + (tSubHeight / 4), (depth + 1));
	}
	if (!textInPolygon) {
	    textInPolygon = fitTextPoint(xycenter,
					 new double[] {extent[0] + tSubWidth / 2,
						       extent[1] + tSubHeight / 2,
						       extent[2],
						       extent[3]},
					 polycoords, start, count,
					 xc + (tSubWidth / 4), yc + (tSubHeight / 4), (depth + 1));
	}
	return textInPolygon;
    }

    /** Tests to see if the xs, ys point lies within the polygon. **/
    public static boolean isInternal(double coords[], int start, int count, double xs, double ys) {
	// Even-odd test along a ray toward +x. An edge counts when one endpoint lies below ys and the
	// other at or above it, and the crossing lies right of xs. Because the endpoints' y values
	// then differ, the divisor is never zero. The last edge wraps back to the point at start.
	int j;
	int ll = start * 2;
	boolean pipOdd = false;
	j = start * 2;
	while (j / 2 - start < count) {
	    int i1 = j + 2;
	    if ((i1 / 2 - start) >= count) {
		i1 = ll;
	    }
	    if ((!(coords[j] <= xs) || !(coords[i1] <= xs)) &&
		    (!(coords[j + 1] >= ys) || !(coords[i1 + 1] >= ys)) &&
		    (!(coords[j + 1] < ys) || !(coords[i1 + 1] < ys)) &&
		    ((ys - coords[j + 1]) *
		     (coords[i1] - coords[j]) /
		     (coords[i1 + 1] - coords[j + 1]) + coords[j] > xs)) {
		if (pipOdd) {
		    pipOdd = false;
		} else {
		    pipOdd = true;
		}
	    }
	    j += 2;
	}
	return pipOdd;
    }

    /** Compare this shape to the specified shape using a scalable distance
	value. **/
    public boolean isSelectedEntity(MemShape intersectRegion, double distance) {
	boolean isSelected = false;

	// test to see if the points lie within the specified region
	if (!isSelected) {
	    // Each pair of types is handled by one branch, and the first test that succeeds ends the
	    // search.
	    if (Type == MemShape.MEM_SHAPE_TYPE_POINT && intersectRegion.Type == MemShape.MEM_SHAPE_TYPE_POINT) {
		// test to see if this overlays a particular point
		isSelected = SpatialTest.pointsNearPoints(intersectRegion, this, distance);
	    }
	}
	if (!isSelected) {
	    if ((Type == MemShape.MEM_SHAPE_TYPE_ARC || Type == MemShape.MEM_SHAPE_TYPE_POLYGON) && intersectRegion.Type == MemShape.MEM_SHAPE_TYPE_POINT) {
		// test to see if this overlays a line
		isSelected = SpatialTest.pointsNearEdges(intersectRegion, this, distance);
	    }
	}
	if (!isSelected) {
	    if ((intersectRegion.Type == MemShape.MEM_SHAPE_TYPE_ARC || intersectRegion.Type == MemShape.MEM_SHAPE_TYPE_POLYGON) && Type == MemShape.MEM_SHAPE_TYPE_POINT) {
		// test to see if this overlays a line
		isSelected = SpatialTest.pointsNearEdges(this, intersectRegion, distance);
	    }
	}
	if (!isSelected) {
	    if ((intersectRegion.Type == MemShape.MEM_SHAPE_TYPE_ARC || intersectRegion.Type == MemShape.MEM_SHAPE_TYPE_POLYGON) &&
		    (Type == MemShape.MEM_SHAPE_TYPE_ARC || Type == MemShape.MEM_SHAPE_TYPE_POLYGON)) {
		// test to see if this arc overlays a line
		isSelected = SpatialTest.edgesNearEdges(intersectRegion, this, distance);
	    }
	}

	return isSelected;
    }

    /** Compares this shape to x,y, on an approximate basis. **/
    public boolean IsPickedEntity(double x, double y, double tolerance) {
	boolean isPicked = false;
	if (Type == MEM_SHAPE_TYPE_POLYGON && NumOfPoints > 1) {
	    int n = 0;
	    double pipX = x;
	    double pipY = y;
	    int i = 0;
	    int j = 0;
	    boolean pipOdd = false;
	    while (i / 2 < NumOfPoints) {
		j = i + 2;
		if (j / 2 >= NumOfPoints) {
		    j = n;
		}
		// Same crossing test over all rings. i, j and n are array indices, two per point. At a
		// ring's closing point the edge into the next ring is skipped, and the last point wraps to
		// the current ring's start.
		if (i > n && (Coords[i] == Coords[n] && Coords[i + 1] == Coords[n + 1])) {
		    // start next segment
		    n = i + 2;
		} else {
		    if ((!(Coords[i] <= pipX) || !(Coords[j] <= pipX)) &&
			    (!(Coords[i + 1] >= pipY) || !(Coords[j + 1] >= pipY)) &&
			    (!(Coords[i + 1] < pipY) || !(Coords[j + 1] < pipY)) &&
			    ((pipY - Coords[i + 1]) *
			     (Coords[j] - Coords[i]) /
			     (Coords[j + 1] - Coords[i + 1]) + Coords[i] > pipX)) {
			if (pipOdd) {
			    pipOdd = false;
			} else {
			    pipOdd = true;
			}
		    }
		}
		i += 2;
	    }
	    if (pipOdd) {
		isPicked = true;
	    }
	} else if (Type == MEM_SHAPE_TYPE_ARC && NumOfPoints > 1) {
	    // check if the point is on any of the segments
	    int i = 0;
	    int j = 0;
	    double pipX = x;
	    double pipY = y;
	    double x1, y1, x2, y2;
	    // k is the next subpart: the gap from one subpart's end to the next one's start is no
	    // segment.
	    int k = 1;
	    i = 0;
	    j = 2;
	    while (j / 2 < NumOfPoints) {
		x1 = Coords[i];
		y1 = Coords[i + 1];
		x2 = Coords[j];
		y2 = Coords[j + 1];
		// The point must lie in the segment's box grown by tolerance. Then either the vertical or
		// the horizontal offset to the line, not the perpendicular distance, is compared with
		// tolerance.
		if (k < NumOfSubParts && j / 2 == SubPartOffset[k]) {
		    k++;
		} else if (pipX >= (x1 < x2 ? x1 : x2) - tolerance &&
			pipX <= (x1 > x2 ? x1 : x2) + tolerance &&
			pipY >= (y1 < y2 ? y1 : y2) - tolerance &&
			pipY <= (y1 > y2 ? y1 : y2) + tolerance) {
		    // check the segment's slope
		    if (x1 == x2 || y1 == y2) {
			// vertical or horizontal slopes are tolerated
			isPicked = true;
		    } else {
			double t1;
			// non-vertical
			t1 = Math.abs((y2 - y1) * (pipX - x1) / (x2 - x1) + (y1 - pipY));
			if (t1 <= tolerance) {
			    isPicked = true;
			} else {
			    t1 = Math.abs((x2 - x1) * (pipY - y1) / (y2 - y1) + (x1 - pipX));
			    if (t1 <= tolerance) {
				isPicked = true;
			    }
			}
		    }
		}
		// increment points
		j += 2;
		i = j - 2;
	    }
	} else {
	    for (int i = 0; i < NumOfPoints && !isPicked; i++) {
		double dx, dy;
		dx = Coords[i * 2];
		dy = Coords[i * 2 + 1];
		// Points use a strict square test: both offsets must be below tolerance.
		if (Math.abs(x - dx) < tolerance && Math.abs(y - dy) < tolerance) {
		    isPicked = true;
		}
	    }
	}
	return isPicked;
    }

    /** Computes the area of the polygon feature. **/
    public double getArea() {
	int i, n, m;
	double area = 0;
	// Sums a trapezoid under each edge, signed by the edge's x direction, over all rings, so rings
	// traced in opposite directions subtract. The square (0,0),(0,1),(1,1),(1,0),(0,0) gives 1. At
	// i == NumOfPoints, m wraps to the ring start, which closes an open last ring.
	if (Type == MEM_SHAPE_TYPE_POLYGON) {
	    n = 0;
	    // sum trapezoidal sections of each ring from point n to point i
	    for (i = 0; i <= NumOfPoints; i++) {
		if (i > n) {
		    m = i;
		    if (i >= NumOfPoints) {
			m = n;
		    }
		    double l = Math.abs(GetX(i - 1) - GetX(m));
		    double h = (GetY(i - 1) + GetY(m)) / 2;
		    double tarea = l * h;
		    if (GetX(m) > GetX(i - 1)) {
			area += tarea;
		    } else {
			area -= tarea;
		    }
		    if (GetX(m) == GetX(n) && GetY(m) == GetY(n)) {
			// start next segment
			n = i + 1;
		    }
		}
	    }
	}
	return Math.abs(area);
    }

    /** Computes the length of the arc or polygon feature. **/
    public double getLength(boolean isArcFeature) {
	int i, n, m;
	double len = 0;
	if (Type == MEM_SHAPE_TYPE_ARC) {
	    for (i = 1; i < NumOfPoints; i++) {
		len += Math.sqrt((GetX(i) - GetX(i - 1)) *
				 (GetX(i) - GetX(i - 1)) +
				 (GetY(i) - GetY(i - 1)) *
				 (GetY(i) - GetY(i - 1)));
	    }
	} else if (Type == MEM_SHAPE_TYPE_POLYGON) {
	    n = 0;
	    // sum the segment lengths of each ring from point n to point i
	    for (i = 0; i <= (isArcFeature ? NumOfPoints : NumOfPoints - 1); i++) {
		if (i > n) {
		    m = i;
		    if (i >= NumOfPoints) {
			m = n;
		    }
		    double tlen = Math.sqrt((GetX(m) - GetX(i - 1)) *
					    (GetX(m) - GetX(i - 1)) +
					    (GetY(m) - GetY(i - 1)) *
					    (GetY(m) - GetY(i - 1)));
		    len += tlen;
		    if (GetX(m) == GetX(n) && GetY(m) == GetY(n)) {
			// start next segment
			n = i + 1;
		    }
		}
	    }
	}
	return Math.abs(len);
    }
}
