import javax.microedition.lcdui.Graphics;

public final class Stage{
	
	public int tick;
	
	public int clearColor = 0xffff0000;
	
	public Sprite actors[];
	public TileLayer tileMaps[];
	public ScrollingBackground viewports[];
	
	public boolean paused = false;
	
	// footer and head positions
	public short offsetX = 0;
	public short offsetY = 1;
	private short headX = 1;
	private short headY = 1;
	private short footX = 2;
	private short footY = 2;
	
	/**
	 * Resets every viewport and redraws its whole buffer from tile map 0.
	 */
	public final void updateViews() {
		for (int v = 0; v < viewports.length; v++){
			viewports[v].reset();
			
			drawView(v, 0);
		}
	}
	
	
	private final void drawView(int view, int tileMap){
 
		// Untiled viewports have no buffer to fill; nothing is drawn while paused.
		if (!viewports[view].tiled) return;
		
		Graphics g = viewports[view].tileGraphics;		
		
		// for array operations short values used to keep code a bit shorter to read
		short viewX = viewports[view].columnShift;
		short viewY = viewports[view].rowShift;
		short firstTileX = viewports[view].tileIndexX;
		short firstTileY = viewports[view].tileIndexY;
		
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
	 * Returns true only when the stepwise pass stopped at a collision; a free one-step move, no
	 * movement or a disabled sprite all return false.
	 */
	public final boolean moveSprite(int self, int tileMap, int dx, int dy){
		if (! actors[self].enabled) return false;
		
		// Before moving, a sprite already blocked at the head or, on offset maps, at the foot is
		// backed off by (offsetX, offsetY), by default (0, 1).
		if (isBlocked(self, headX, headX, headX, tileMap, headY)){
			actors[self].shift(- offsetX, - offsetY);
		}
		
		if (tileMaps[tileMap].hasOffset && collidesWithTiles(self, footX, tileMap, footY)){
			actors[self].shift(- offsetX, - offsetY);
		}
			
		
		if (dx == 0 && dy == 0) return false;
		
		
		// try to shift in one step
		actors[self].shift(dx, dy);
		// Threshold -1 tests sprites with touches, and cell id -1 matches any tile whose mask is
		// above zero.
		if (isBlocked(self, headX, headX, -1, tileMap, (short)-1)){
			actors[self].shift(- dx, - dy);
		} else return false;
		
		
		// do iterative movement
		boolean moved = false;
		
		int numSteps = Math.abs(dx);
		if (Math.abs(dy) > numSteps){
			numSteps = Math.abs(dy);
		}
		
		// Integer division truncates the minor axis: dx 5 and dy 2 give five steps of (1, 0), so
		// the stepwise path can end short of the target.
		int iterDX = dx / numSteps;
		int iterDY = dy / numSteps;
		
		for (int s = 0; s < numSteps; s++){
			actors[self].shift(iterDX, iterDY);
			
			if (collidesWithTiles(self, headX, tileMap, headY)
					||
				collidesWithSprites(self, headX, headX, headX) 
					||
				(tileMaps[tileMap].hasOffset && collidesWithTiles(self, footX, tileMap, footY))
				||
				(actors[self].grounded && collidesWithSprites(self, footX, footX, footX))
				){
				
				actors[self].shift(- iterDX, - iterDY);
				moved = true;
				break;
			}
		}
		
		
		return moved;
	}
	
	
	/**
	 * Scrolls one pixel per call, all vertical steps before horizontal ones, each clamped by
	 * moveBy.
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
	
	
	public final void moveTo(int self, int tileMap, int x, int y){
		int dx = x - viewports[self].offsetX;
		int dy = y - viewports[self].offsetY;
		
		// Only jumps larger than the view in the positive direction are split into single-pixel
		// scrolls.
		if (
				dx > viewports[self].viewWidth
					||
				dy > viewports[self].viewHeight
		   ){
			moveStepwise(self, tileMap, x, y);
		} else {
			moveBy(self, tileMap, dx, dy);
		}
	}
	
	public final void moveBy(int self, int tileMap, int dX, int dY){
		if (dX == 0 && dY == 0) return;
		
	
		// restrict viewing window to scroll map's size
	
		int newOffsetX = viewports[self].offsetX + dX; 
		int newOffsetY = viewports[self].offsetY + dY;
	
		// Clamps the offset to 0 .. pixelWidth - viewWidth: offsetX 140, dX 10, map 320 and view
		// 176 give dX 4; Y is clamped the same way.
		if (newOffsetX < 0) {
			dX = -viewports[self].offsetX;
		} else if (newOffsetX + viewports[self].viewWidth > tileMaps[tileMap].pixelWidth()){
			dX = tileMaps[tileMap].pixelWidth() - viewports[self].viewWidth - viewports[self].offsetX;
		} 
		
			
		if (newOffsetY < 0) {
			dY = -viewports[self].offsetY;
		} else if (newOffsetY + viewports[self].viewHeight > tileMaps[tileMap].pixelHeight()){
			dY = tileMaps[tileMap].pixelHeight() - viewports[self].viewHeight - viewports[self].offsetY;
		}
	
	
		viewports[self].scroll(dX, dY);
	
		if (!viewports[self].tiled) return;
		
		// redraw the tile strips uncovered by the scroll
			
		Graphics g = viewports[self].tileGraphics;
		int lastTileX, lastTileY, firstTileX, firstTileY;
		
		
		// Each flagged strip is drawn once and its flag cleared; the right strip fills the last
		// wrapCountX columns of the buffer.
		if (viewports[self].wrappedRight) {
			lastTileX = viewports[self].wrapCountX;
			lastTileY = viewports[self].tilesDown;
			
			int viewX = viewports[self].columnShift + viewports[self].tilesAcross - viewports[self].wrapCountX;
			short viewY = viewports[self].rowShift;
			
			firstTileX = viewports[self].tileIndexX - viewports[self].wrapCountX;
			firstTileY = viewports[self].tileIndexY;
			
			for (int x = 0; x < lastTileX; x++){
				for (int y = 0; y < lastTileY; y++){
					
					if (!paused) tileMaps[tileMap].drawTile(g, 
							viewX + x, 
							viewY + y, 
							viewports[self].wrapX(firstTileX + x), 
							viewports[self].wrapY(firstTileY + y));
				}
			}
			
			viewports[self].wrappedRight = false;
		}
			
			
		if (viewports[self].wrappedLeft) {
			lastTileX = viewports[self].wrapCountX;
			lastTileY = viewports[self].tilesDown;
			
			short viewX = viewports[self].columnShift;
			short viewY = viewports[self].rowShift;
			
			firstTileX = viewports[self].tileIndexX + viewports[self].tileCols + 1;
			firstTileY = viewports[self].tileIndexY;
			
			for (int x = 0; x < lastTileX; x++){
				for (int y = 0; y < lastTileY; y++){
					
					if (!paused) tileMaps[tileMap].drawTile(g, 
															viewX + x, 
															viewY + y, 
															viewports[self].wrapX(firstTileX + x), 
															viewports[self].wrapY(firstTileY + y));
				}
			}

			viewports[self].wrappedLeft = false;
		}
			
			
		if (viewports[self].wrappedBottom) {
			lastTileX = viewports[self].tilesAcross;
			lastTileY = viewports[self].wrapCountY;
			
			short viewX = viewports[self].columnShift;
			int viewY = viewports[self].rowShift + viewports[self].tilesDown - viewports[self].wrapCountY;
			
			firstTileX = viewports[self].tileIndexX;
			firstTileY = viewports[self].tileIndexY - viewports[self].wrapCountY;
			
			for (int x = 0; x < lastTileX; x++){
				for (int y = 0; y < lastTileY; y++){
					
					if (!paused) tileMaps[tileMap].drawTile(g, 
															viewX + x, 
															viewY + y, 
															viewports[self].wrapX(firstTileX + x), 
															viewports[self].wrapY(firstTileY + y));
				}
			}
			
			viewports[self].wrappedBottom = false;
		}
			
			
		if (viewports[self].wrappedTop) {
			lastTileX = viewports[self].tilesAcross;
			lastTileY = viewports[self].wrapCountY;
			
			short viewX = viewports[self].columnShift;
			short viewY = viewports[self].rowShift;
			
			firstTileX = viewports[self].tileIndexX;
			firstTileY = viewports[self].tileIndexY + viewports[self].tileRows + 1;
			
			for (int x = 0; x < lastTileX; x++){
				for (int y = 0; y < lastTileY; y++){
					
					if (!paused) tileMaps[tileMap].drawTile(g, 
							viewX + x, 
							viewY + y, 
							viewports[self].wrapX(firstTileX + x), 
							viewports[self].wrapY(firstTileY + y));
				}
			}
				
			viewports[self].wrappedTop = false;
		}
	}


	
	//// COLLISION DETECTION
	/////////////////////////////////////////////////
	
	public final boolean isBlocked(int self, int test_x, int test_y, int test, int tileMap, int cellId){
		if (collidesWithTiles(self, test_x, tileMap, cellId) || collidesWithSprites(self, test_x, test_y, test)) {
			return true;
		}
	
		return false;
	}

	/**
	 * Unlike collidesWithSprites, this ignores enabled and checks only solid.
	 */
	public final boolean collides(int self, int x, int target, int y, int threshold){
		if (!actors[self].solid || !actors[target].solid) return false;
		
		if (threshold >= 0 && Sprite.overlaps(actors[self], x, actors[target], y)) return true;
		if (threshold < 0 && Sprite.touches(actors[self], x, actors[target], y)) return true;
		
		return false;
	}

	
	private boolean collidesWithSprites(int self, int x, int y, int threshold) {
		if (!actors[self].solid || actors[self].collisionMasks[x] == 0) return false;
		
		
		// Self, disabled and non-solid actors are skipped; threshold picks overlaps (0 or more) or
		// touches (below 0).
		for (int test = actors.length - 1; test >= 0; test--){
			if (self == test || !actors[test].enabled || !actors[test].solid) continue;

			if (threshold >= 0 && Sprite.overlaps(actors[self], x, actors[test], y)) return true;
			if (threshold < 0 && Sprite.touches(actors[self], x, actors[test], y)) return true;
		}
		
		return false;
	}
	
	
	public final boolean collidesWithTiles(int self, int test_x, int tileMap, int cellId){
		if (!actors[self].tileSolid || actors[self].collisionMasks[test_x] == 0) return false;
		

		// tile range covered by the collision box
		int x = (actors[self].x + actors[self].tileOffsetX[test_x]) / tileMaps[tileMap].tileWidth;
		int y = (actors[self].y + actors[self].tileOffsetY[test_x]) / tileMaps[tileMap].tileHeight;
		// One extra tile covers a box straddling a tile edge: width 16 on 16-pixel tiles scans 2
		// columns, width 17 scans 3.
		int w = (actors[self].boundsW[test_x] - 1) / tileMaps[tileMap].tileWidth + 2;
		int h = (actors[self].boundsH[test_x] - 1) / tileMaps[tileMap].tileHeight + 2;
		
	
		for (int tileY = y; tileY < y + h; tileY++){
			for (int tileX = x; tileX < x + w; tileX++){
				// Cells outside the map never collide.
				if (
						(tileX < 0 || tileX > tileMaps[tileMap].tileIndices[0].length - 1
								||
						(tileY < 0 || tileY > tileMaps[tileMap].tileIndices.length - 1))
					) 
					continue;
				
				
				// A positive cellId matches that mask value exactly, a negative one matches any
				// mask above zero, and zero matches nothing.
				if (
						 (cellId > 0 && tileMaps[tileMap].tileMask[tileY][tileX] == cellId)
									 ||
						 (cellId < 0 && tileMaps[tileMap].tileMask[tileY][tileX] > 0)
					) {
					
					
					// The sprite's mask for this box must share a bit with the cell's cellSrcX
					// entry.
					if (!( (actors[self].collisionMasks[test_x] & tileMaps[tileMap].cellSrcX[tileMaps[tileMap].tileMask[tileY][tileX]]) != 0 )) continue;
					  
					// The cell rectangle sits at the tile's pixel origin plus per-cell offsets
					// from cellSrcY and cellDstX.
					if (Sprite.touchesRect(
							actors[self], 
							test_x,
							tileX *	tileMaps[tileMap].tileWidth + tileMaps[tileMap].cellSrcY[tileMaps[tileMap].tileMask[tileY][tileX]],
							tileY * tileMaps[tileMap].tileHeight + tileMaps[tileMap].cellDstX[tileMaps[tileMap].tileMask[tileY][tileX]],
							tileMaps[tileMap].cellDstY[tileMaps[tileMap].tileMask[tileY][tileX]], 
							tileMaps[tileMap].cellSpan[tileMaps[tileMap].tileMask[tileY][tileX]]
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
		// The caller's clip is restored after drawing into the viewport rectangle.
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
			// Drawn from the last index down, so actor 0 is painted last.
			for (int i = actors.length - 1; i >= 0; i--){
				// Culled unless inside the view; leftExtent and topExtent keep a sprite partly
				// past the left or top edge drawn.
				if (!actors[i].active 
						|| actors[i].x >= viewports[view].offsetX + viewports[view].viewWidth 
						|| actors[i].x <= viewports[view].offsetX - actors[i].leftExtent 
						|| actors[i].y >= viewports[view].offsetY + viewports[view].viewHeight 
						|| actors[i].y <= viewports[view].offsetY - actors[i].topExtent){
	
					actors[i].inView = false;
					
				} else {
					actors[i].inView = true;
					// Maps world to screen: offsetX 100 and viewX 8 give -92.
					actors[i].viewOffsetX = - viewports[view].offsetX + viewports[view].viewX;
					actors[i].viewOffsetY = - viewports[view].offsetY + viewports[view].viewY;
					actors[i].draw(g);		

					// While paused each visible sprite is tinted with clearColor after drawing.
					if (paused) actors[i].drawTinted(g, clearColor);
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
