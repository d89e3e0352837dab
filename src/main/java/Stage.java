/*
 * Holds the actors, tile maps and scrolling viewports of one scene. moveBy scrolls a viewport
 * clamped to a map's pixel size and repaints only the tile strips that scroll flagged, while
 * updateViews repaints every viewport's whole grid from map 0. moveSprite moves an actor against
 * tile cells and other actors through head and foot collision boxes, backing it off by (offsetX,
 * offsetY) when it starts embedded. The render methods draw through each viewport's clip and then
 * restore the caller's clip.
 */
import javax.microedition.lcdui.Graphics;

public final class Stage{
	
	public int tick;
	
	public int pauseTint = 0xffff0000;
	
	public Sprite actors[];
	public TileLayer tileMaps[];
	public ScrollingBackground viewports[];
	
	/**
	 * While true, drawView and moveBy skip their drawTile calls, and renderSprites tints every
	 * visible sprite.
	 */
	public boolean paused = false;
	
	// the back-off step, and the head and foot boxes with the cell ids they test
	public short offsetX = 0;
	public short offsetY = 1;
	private short headBox = 1;
	private short headCell = 1;
	private short footBox = 2;
	private short footCell = 2;
	
	/**
	 * Resets each viewport and repaints its full tile grid, always from tile map 0.
	 */
	public final void updateViews() {
		for (int v = 0; v < viewports.length; v++){
			viewports[v].reset();
			
			drawView(v, 0);
		}
	}
	
	
	private final void drawView(int view, int tileMap){
 
		if (!viewports[view].tiled) return;
		
		Graphics g = viewports[view].tileGraphics;		
		
		// for array operations short values used to keep code a bit shorter to read
		short viewX = viewports[view].columnShift;
		short viewY = viewports[view].rowShift;
		short firstTileX = viewports[view].tileIndexX;
		short firstTileY = viewports[view].tileIndexY;
		
		// Destination cells are offset by columnShift and rowShift, while source tiles come from
		// tileIndexX/Y plus the same index, passed through wrapX and wrapY.
		for (int x = 0; x < viewports[view].tilesAcross; x++){
			for (int y = 0; y < viewports[view].tilesDown; y++){
				
				if (!paused) tileMaps[tileMap].drawTile(g, 
															viewX + x, 
															viewY + y, 
															viewports[view].wrapX(firstTileX + x), 
															viewports[view].wrapY(firstTileY + y));
			}
		}	
	}
	
	
	/**
	 * Returns false when the actor is disabled, when the move is zero, or when the whole move fits
	 * in one shift, in which case the actor keeps it. Otherwise it steps toward the target and
	 * returns true only if a step collided and was undone.
	 */
	public final boolean moveSprite(int self, int tileMap, int dx, int dy){
		if (! actors[self].enabled) return false;
		
		// With the default offsets 0 and 1, an actor whose head box already hits headCell tiles or
		// any actor is shifted one pixel toward smaller y before moving.
		if (isBlocked(self, headBox, headBox, headBox, tileMap, headCell)){
			actors[self].shift(- offsetX, - offsetY);
		}
		
		if (tileMaps[tileMap].hasOffset && collidesWithTiles(self, footBox, tileMap, footCell)){
			actors[self].shift(- offsetX, - offsetY);
		}
			
		
		if (dx == 0 && dy == 0) return false;
		
		
		// try to shift in one step
		actors[self].shift(dx, dy);
		// Threshold -1 switches the actor test to Sprite.touches, and cellId -1 makes any positive
		// tile mask count, so this check is wider than the per-step one.
		if (isBlocked(self, headBox, headBox, -1, tileMap, -1)){
			actors[self].shift(- dx, - dy);
		} else return false;
		
		
		// do iterative movement
		boolean moved = false;
		
		// numSteps is the larger of |dx| and |dy|, and is never 0 here because a zero move has
		// already returned; dx -4 and dy 0 give four steps of -1.
		int numSteps = Math.abs(dx);
		if (Math.abs(dy) > numSteps){
			numSteps = Math.abs(dy);
		}
		
		int iterDX = dx / numSteps;
		int iterDY = dy / numSteps;
		
		// Stops at the first colliding step and undoes it, so the actor rests on the last clear
		// position; the foot box is tested against actors only while the actor is grounded.
		for (int s = 0; s < numSteps; s++){
			actors[self].shift(iterDX, iterDY);
			
			if (collidesWithTiles(self, headBox, tileMap, headCell)
					||
				collidesWithSprites(self, headBox, headBox, headBox) 
					||
				(tileMaps[tileMap].hasOffset && collidesWithTiles(self, footBox, tileMap, footCell))
				||
				(actors[self].grounded && collidesWithSprites(self, footBox, footBox, footBox))
				){
				
				actors[self].shift(- iterDX, - iterDY);
				moved = true;
				break;
			}
		}
		
		
		return moved;
	}
	
	
	/**
	 * Moves one pixel per moveBy call, all vertical steps first and then all horizontal ones, so
	 * every call scrolls a single axis by one pixel.
	 */
	private void moveStepwise(int view, int tileMap, int toX, int toY) {
		int dirX = 0, dirY = 0;

		int fromX = viewports[view].offsetX;
		int fromY = viewports[view].offsetY;
		
		if (toX > fromX){
			dirX = 1;
		} 
		if (toX < fromX){
			dirX = -1;
		}
		if (toY > fromY){
			dirY = 1;
		}
		if (toY < fromY){
			dirY = -1;
		}
		
		int w = Math.abs(toX - fromX);
		int h = Math.abs(toY - fromY);
		for (int y = 0; y < h; y++){
			moveBy(view, tileMap, 0, dirY);
		}
		for (int x = 0; x < w; x++){
			moveBy(view, tileMap, dirX, 0);
		}
	}
	
	
	/**
	 * Only a positive dx or dy larger than the view width or height goes stepwise; with viewWidth
	 * 176 and offsetX 0, x 400 gives 400 one-pixel scrolls.
	 */
	public final void moveTo(int view, int tileMap, int x, int y){
		int dx = x - viewports[view].offsetX;
		int dy = y - viewports[view].offsetY;
		
		if (
				dx > viewports[view].viewWidth
					||
				dy > viewports[view].viewHeight
		   ){
			moveStepwise(view, tileMap, x, y);
		} else {
			moveBy(view, tileMap, dx, dy);
		}
	}
	
	public final void moveBy(int view, int tileMap, int dX, int dY){
		if (dX == 0 && dY == 0) return;
		
	
		// restrict viewing window to scroll map's size
	
		int newOffsetX = viewports[view].offsetX + dX; 
		int newOffsetY = viewports[view].offsetY + dY;
	
		// Keeps the view inside the map: offsetX 10 with dX -30 becomes dX -10, and with map width
		// 640, view width 176 and offsetX 460, dX 10 becomes 4.
		if (newOffsetX < 0) {
			dX = -viewports[view].offsetX;
		} else if (newOffsetX + viewports[view].viewWidth > tileMaps[tileMap].pixelWidth()){
			dX = tileMaps[tileMap].pixelWidth() - viewports[view].viewWidth - viewports[view].offsetX;
		} 
		
			
		if (newOffsetY < 0) {
			dY = -viewports[view].offsetY;
		} else if (newOffsetY + viewports[view].viewHeight > tileMaps[tileMap].pixelHeight()){
			dY = tileMaps[tileMap].pixelHeight() - viewports[view].viewHeight - viewports[view].offsetY;
		}
	
	
		// The wrapped flags and wrapCountX/Y read below are those on the viewport after scroll,
		// and each flag handled here is reset once its strip is painted.
		viewports[view].scroll(dX, dY);
	
		if (!viewports[view].tiled) return;
		
		// redraw the tile strips uncovered by the scroll
			
		Graphics g = viewports[view].tileGraphics;
		int lastTileX, lastTileY, firstTileX, firstTileY;
		
		
		// A right wrap paints wrapCountX columns into the last columns of the grid, taken from the
		// map columns just before tileIndexX.
		if (viewports[view].wrappedRight) {
			lastTileX = viewports[view].wrapCountX;
			lastTileY = viewports[view].tilesDown;
			
			int viewX = viewports[view].columnShift + viewports[view].tilesAcross - viewports[view].wrapCountX;
			short viewY = viewports[view].rowShift;
			
			firstTileX = viewports[view].tileIndexX - viewports[view].wrapCountX;
			firstTileY = viewports[view].tileIndexY;
			
			for (int x = 0; x < lastTileX; x++){
				for (int y = 0; y < lastTileY; y++){
					
					if (!paused) tileMaps[tileMap].drawTile(g, 
							viewX + x, 
							viewY + y, 
							viewports[view].wrapX(firstTileX + x), 
							viewports[view].wrapY(firstTileY + y));
				}
			}
			
			viewports[view].wrappedRight = false;
		}
			
			
		// A left wrap paints into the first columns at columnShift, taken from map columns
		// starting tileCols + 1 past tileIndexX.
		if (viewports[view].wrappedLeft) {
			lastTileX = viewports[view].wrapCountX;
			lastTileY = viewports[view].tilesDown;
			
			short viewX = viewports[view].columnShift;
			short viewY = viewports[view].rowShift;
			
			firstTileX = viewports[view].tileIndexX + viewports[view].tileCols + 1;
			firstTileY = viewports[view].tileIndexY;
			
			for (int x = 0; x < lastTileX; x++){
				for (int y = 0; y < lastTileY; y++){
					
					if (!paused) tileMaps[tileMap].drawTile(g, 
															viewX + x, 
															viewY + y, 
															viewports[view].wrapX(firstTileX + x), 
															viewports[view].wrapY(firstTileY + y));
				}
			}

			viewports[view].wrappedLeft = false;
		}
			
			
		// A bottom wrap paints wrapCountY rows into the last rows of the grid, taken from the map
		// rows just before tileIndexY.
		if (viewports[view].wrappedBottom) {
			lastTileX = viewports[view].tilesAcross;
			lastTileY = viewports[view].wrapCountY;
			
			short viewX = viewports[view].columnShift;
			int viewY = viewports[view].rowShift + viewports[view].tilesDown - viewports[view].wrapCountY;
			
			firstTileX = viewports[view].tileIndexX;
			firstTileY = viewports[view].tileIndexY - viewports[view].wrapCountY;
			
			for (int x = 0; x < lastTileX; x++){
				for (int y = 0; y < lastTileY; y++){
					
					if (!paused) tileMaps[tileMap].drawTile(g, 
															viewX + x, 
															viewY + y, 
															viewports[view].wrapX(firstTileX + x), 
															viewports[view].wrapY(firstTileY + y));
				}
			}
			
			viewports[view].wrappedBottom = false;
		}
			
			
		// A top wrap paints into the first rows at rowShift, taken from map rows starting tileRows
		// + 1 past tileIndexY.
		if (viewports[view].wrappedTop) {
			lastTileX = viewports[view].tilesAcross;
			lastTileY = viewports[view].wrapCountY;
			
			short viewX = viewports[view].columnShift;
			short viewY = viewports[view].rowShift;
			
			firstTileX = viewports[view].tileIndexX;
			firstTileY = viewports[view].tileIndexY + viewports[view].tileRows + 1;
			
			for (int x = 0; x < lastTileX; x++){
				for (int y = 0; y < lastTileY; y++){
					
					if (!paused) tileMaps[tileMap].drawTile(g, 
							viewX + x, 
							viewY + y, 
							viewports[view].wrapX(firstTileX + x), 
							viewports[view].wrapY(firstTileY + y));
				}
			}
				
			viewports[view].wrappedTop = false;
		}
	}


	
	//// COLLISION DETECTION
	/////////////////////////////////////////////////
	
	public final boolean isBlocked(int self, int selfBox, int otherBox, int threshold, int tileMap, int cellId){
		if (collidesWithTiles(self, selfBox, tileMap, cellId) || collidesWithSprites(self, selfBox, otherBox, threshold)) {
			return true;
		}
	
		return false;
	}

	/**
	 * Tests one pair and returns false unless both actors are solid, then uses overlaps for a
	 * threshold of 0 or more and touches for a negative one; enabled is not checked here.
	 */
	public final boolean collides(int self, int selfBox, int target, int targetBox, int threshold){
		if (!actors[self].solid || !actors[target].solid) return false;
		
		if (threshold >= 0 && Sprite.overlaps(actors[self], selfBox, actors[target], targetBox)) return true;
		if (threshold < 0 && Sprite.touches(actors[self], selfBox, actors[target], targetBox)) return true;
		
		return false;
	}

	
	private boolean collidesWithSprites(int self, int selfBox, int otherBox, int threshold) {
		if (!actors[self].solid || actors[self].collisionMasks[selfBox] == 0) return false;
		
		
		// Scans from the last actor down and returns on the first hit, skipping itself and any
		// disabled or non-solid actor.
		for (int test = actors.length - 1; test >= 0; test--){
			if (self == test || !actors[test].enabled || !actors[test].solid) continue;

			if (threshold >= 0 && Sprite.overlaps(actors[self], selfBox, actors[test], otherBox)) return true;
			if (threshold < 0 && Sprite.touches(actors[self], selfBox, actors[test], otherBox)) return true;
		}
		
		return false;
	}
	
	
	public final boolean collidesWithTiles(int self, int box, int tileMap, int cellId){
		if (!actors[self].tileSolid || actors[self].collisionMasks[box] == 0) return false;
		

		// tile range covered by the collision box
		int x = (actors[self].x + actors[self].tileOffsetX[box]) / tileMaps[tileMap].tileWidth;
		// With tileWidth 16, a box left edge at 35 and boundsW 16 give column 2 and w 2, so
		// columns 2 and 3 are checked, covering pixels 35 to 50 across the tile boundary.
		int y = (actors[self].y + actors[self].tileOffsetY[box]) / tileMaps[tileMap].tileHeight;
		int w = (actors[self].boundsW[box] - 1) / tileMaps[tileMap].tileWidth + 2;
		int h = (actors[self].boundsH[box] - 1) / tileMaps[tileMap].tileHeight + 2;
		
	
		for (int tileY = y; tileY < y + h; tileY++){
			for (int tileX = x; tileX < x + w; tileX++){
				// Cells outside the map are skipped, with the width taken from row 0 of
				// tileIndices and the height from its row count.
				if (
						(tileX < 0 || tileX > tileMaps[tileMap].tileIndices[0].length - 1
								||
						(tileY < 0 || tileY > tileMaps[tileMap].tileIndices.length - 1))
					) 
					continue;
				
				
				// A positive cellId matches only that exact mask value, a negative one matches any
				// positive value, and 0 matches nothing.
				if (
						 (cellId > 0 && tileMaps[tileMap].tileMask[tileY][tileX] == cellId)
									 ||
						 (cellId < 0 && tileMaps[tileMap].tileMask[tileY][tileX] > 0)
					) {
					
					
					// The sprite's mask for this box must share a bit with the cell's cellMask
					// entry.
					if ((actors[self].collisionMasks[box] & tileMaps[tileMap].cellMask[tileMaps[tileMap].tileMask[tileY][tileX]]) == 0) continue;
					  
					// The cell rectangle sits at the tile's pixel origin plus per-cell offsets
					// from cellX and cellY.
					if (Sprite.touchesRect(
							actors[self], 
							box,
							tileX *	tileMaps[tileMap].tileWidth + tileMaps[tileMap].cellX[tileMaps[tileMap].tileMask[tileY][tileX]],
							tileY * tileMaps[tileMap].tileHeight + tileMaps[tileMap].cellY[tileMaps[tileMap].tileMask[tileY][tileX]],
							tileMaps[tileMap].cellWidth[tileMaps[tileMap].tileMask[tileY][tileX]], 
							tileMaps[tileMap].cellHeight[tileMaps[tileMap].tileMask[tileY][tileX]]
							  )
						) { return true; } 
				}
			}
		}
		
		return false;
	}

	//// RENDERING
	/////////////////////////////////////////////////

	public final void renderView(Graphics g, int view){
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		
		g.setClip(viewports[view].viewX, viewports[view].viewY, viewports[view].viewWidth, viewports[view].viewHeight);
		{
			if (viewports[view].tiled) {
				viewports[view].drawTiles(g);
			}
		}
		g.setClip(oldX, oldY, oldW, oldH);
	}
	
	public final void renderSprites(Graphics g, int view, Sprite actors[]){
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();

		g.setClip(viewports[view].viewX, viewports[view].viewY, viewports[view].viewWidth, viewports[view].viewHeight);
		{
			// Runs from the last index down, so lower-indexed actors are drawn later and end up on
			// top.
			for (int i = actors.length - 1; i >= 0; i--){
				// An actor is culled when it starts at or past the right or bottom edge, or at or
				// before the offset minus its left or top extent; with offsetX 100 and leftExtent
				// 16, x 85 is drawn and x 84 is culled.
				if (!actors[i].active 
						|| actors[i].x >= viewports[view].offsetX + viewports[view].viewWidth 
						|| actors[i].x <= viewports[view].offsetX - actors[i].leftExtent 
						|| actors[i].y >= viewports[view].offsetY + viewports[view].viewHeight 
						|| actors[i].y <= viewports[view].offsetY - actors[i].topExtent){
	
					actors[i].inView = false;
					
				} else {
					actors[i].inView = true;
					actors[i].viewOffsetX = - viewports[view].offsetX + viewports[view].viewX;
					actors[i].viewOffsetY = - viewports[view].offsetY + viewports[view].viewY;
					actors[i].draw(g);		

					// While paused each visible sprite is tinted with pauseTint after drawing.
					if (paused) actors[i].drawTinted(g, pauseTint);
				}
								
			}
		}
		g.setClip(oldX, oldY, oldW, oldH);
	}
	

	//// SYSTEM
	/////////////////////////////////////////////////
	
	public final void advanceTick() {
		this.tick++;
	}
		
}
