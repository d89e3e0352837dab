/*
 * Runs scriptCode as instructions that write twelve short registers, and each update also steps an
 * animation frame, decays and accelerates a velocity, and moves a fixed-point position. Register 0
 * sets how many extra updates an instruction holds, 1 and 2 are the position, 3 and 4 the
 * velocity, and 10 the frame. The sprite must be set before update runs, because update reads its
 * frame count.
 */
import javax.microedition.lcdui.Graphics;

public final class ScriptPlayer {

	// fixed-point shift shared by all ScriptPlayer objects
	public static int fixedShift = 4;
	
	public short[][] scriptCode;	
	
	private short[] registers = new short[12];

	private short pc;
	private short waitTicks;
	private short subTick;	// fractional frame accumulator
	
	public SpriteSheet sprite;


	// constructor
	public ScriptPlayer(){
		init();
	}

	
	public final void setPosition(int x, int y){
		reset();
		
		registers[1] = (short) x;
		registers[2] = (short) y;
	}

	
	private void reset() {
		for (int i = 0; i < registers.length; i++){
			registers[i] = 0;
		}
		pc = 0;
		waitTicks = 0;
		subTick = 0;
	}
	
	
	private void execute(){
		// top two bits of the instruction word select the operation
		int code = (scriptCode[pc][0] & ~0x3fff);
		// Bits 0 to 11 pick target registers in ascending order, and each set bit takes the next
		// operand, so a word with bits 1 and 2 set reads row[1] into register 1 and row[2] into
		// register 2.
		int operand = 1;
		for (int j = 0; j < 12; j++){
			if ((scriptCode[pc][0] & (1<<j)) != 0){
				
				switch (code){
					case 0:
						registers[j] = scriptCode[pc][operand];
						break;
					case 16384:
						registers[j] += scriptCode[pc][operand];
						break;
					case - 16384:
						registers[j] = 0;
						break;
					case - 32768:
						registers[j] = (short) (DrawUtil.randomRange(scriptCode[pc][operand * 2 - 1], scriptCode[pc][operand * 2]));
						break;
					default:
				}
				operand++;
			}
		}
	}
	
	
	public final void appendScript(short[][] script){
		short[][] appended = new short[scriptCode.length + script.length][];
		
		System.arraycopy(scriptCode, 0, appended, 0, scriptCode.length);
		System.arraycopy(script, 0, appended, scriptCode.length, script.length);
		
		scriptCode = appended;
	}

	
	public final boolean isFinished(){
		if (pc >= scriptCode.length) return true;
		
		return false;
	}

	
	private void init(){
		scriptCode = new short[0][0];
		sprite = null;

		reset();		
	}	
	
	
	public final void translate(int dx, int dy){
		registers[1] += dx;
		registers[2] += dy;
	}


	public final void update(){
		if (pc >= scriptCode.length) return;
		
		subTick += registers[11];
		
		// With fixedShift 4 and register 11 at 8, subTick goes 8 and then 16, so the frame
		// advances once every second update.
		registers[10] += subTick >> fixedShift;
		if (registers[10] >= sprite.frameCount()){
			registers[10] = (short) (sprite.frameCount() - 1);
		}
		subTick %= 1 << fixedShift;
	
		
		if (registers[3] != 0){
			int decay = ((registers[3] * registers[8]) >> fixedShift) + registers[7];
			if ( (registers[3] <= 0 && registers[3] - decay <= 0)
				||
				(registers[3] >= 0 && registers[3] - decay >= 0)){
				
				registers[3] -= decay;
			} else {
				registers[3] = 0;
			}
		}
			
		if (registers[4] != 0){
			int decay = ((registers[4] * registers[8]) >> fixedShift) + registers[7];
			if ( (registers[4] <= 0 && registers[4] - decay <= 0)
					||
					(registers[4] >= 0 && registers[4] - decay >= 0)
					){
				
				registers[4] -= decay;
			} else {
				registers[4] = 0;
			}
		}
			
	
		registers[3] += registers[5];
		registers[4] += registers[6];
		
		registers[1] += registers[3];
		registers[2] += registers[4];
			
		while (true){	
			if (waitTicks == 0){
				if (pc < scriptCode.length){
					execute();
				} else {
					break;
				}
			}
			 
			waitTicks++;
			// An instruction runs when waitTicks is 0; with register 0 at 2 it holds for three
			// updates, and at 0 the next instruction runs in the same update.
			if (waitTicks > registers[0]){
				waitTicks = 0;
				registers[0] = 0;
				pc++;
			} else break;
		}
	}
	
	
	public final void render(Graphics g){
		if (pc >= scriptCode.length) return;
		
		if (registers[10] >= 0){
			// Register 9 acts as a percent chance of drawing, checked against
			// DrawUtil.randomRange(1, 100) on each call.
			if (DrawUtil.randomRange(1, 100) <= registers[9])
				sprite.drawClipped(g, registers[10], registers[1] >> fixedShift, registers[2] >> fixedShift, 0, 0, 0, 0);
		}
	}
	
}
