import org.junit.Test;
import javax.microedition.lcdui.Canvas;

public class DebugTest {
    static void trace(String what, int n) throws Exception {
        PlayerController p = SpriteManager.player;
        System.out.println("== " + what);
        for (int i = 0; i < n; i++) {
            Play.ticks(1);
            StringBuilder b = new StringBuilder();
            for (int s = SpriteManager.head; s >= 0; s = SpriteManager.nextIndex[s]) {
                Actor a = SpriteManager.sprites[s];
                if (a.kind == 0 || a.kind == 6 || a.kind == 7) continue;
                b.append(" [k" + a.kind + " " + (a.posX >> 8) + "," + (a.posY >> 8) + " sub" + a.subState + " st" + a.state + " hp" + a.hitPoints + "]");
            }
            System.out.println("m" + Game.mode + " " + Play.x() + "," + Play.y() + " sub " + p.subState + " st " + p.state + " hp " + p.hitPoints + " hard " + PlayerController.hardMode + " B " + Actor.winFlagB + " cam " + SpriteManager.cameraX + b);
        }
    }
    @Test
    public void walk() throws Exception {
        Play.start();
        Game.loadMode(6, 760, 287);
        Play.hold(Canvas.KEY_NUM4, 12);
        trace("exit", 30);
        Game.loadMode(5, 2660, 287);
        Play.hold(Canvas.KEY_NUM6, 12);
        trace("objective", 5);
        trace("objective", 60);
    }
}
