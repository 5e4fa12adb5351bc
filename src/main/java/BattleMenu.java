/**
 * Runs one of two loading jobs for a BattleScene on its own thread. Mode 0 loads UI assets, item
 * counts, both pet lists, the collection and settings, then zeroes two bag values. Mode 1 prepares
 * a battle. game.activeSlot reads 0 while the job runs and -1 once it returns without throwing.
 */
public final class BattleMenu extends Thread {
    private BattleScene game;
    
    public BattleMenu(BattleScene game, int menuType) {
        this.game = game;
        game.loaderMode = menuType;
        // loaderMode is set on the scene before the thread starts, so run() reads the chosen mode;
        // building a BattleMenu is all it takes to launch the job.
        new Thread(this).start();
    }
    
    public final void run() {
        try {
            game.activeSlot = 0;
            if (game.loaderMode == 0) {
                game.bag.loadUiAssets();
                game.loadItemCounts();
                game.loadPets(0);
                game.loadPets(1);
                game.loadCollection();
                game.loadSettings();
                game.bag.baseValue = 0;
                game.bag.itemImage = 0;
            } else if (game.loaderMode == 1) {
                game.prepareBattle();
            }
            game.activeSlot = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
