package DbMAP.utils.drawing.lineDrivers.custom;

/**
 * One screen segment recorded by borderedLine in its LAYER_ styles, replayed in the later passages.
 */
class lineEntry{
	final int x1;
	final int y1;
	final int x2;
	final int y2;
	final int lineWidth;

	lineEntry(int x1,int y1,int x2,int y2,int lineWidth){
		this.x1=x1;
		this.y1=y1;
		this.x2=x2;
		this.y2=y2;
		this.lineWidth=lineWidth;
	}
}
