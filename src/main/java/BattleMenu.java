public final class BattleMenu extends Thread {
    private BattleScreen game;
    
    public BattleMenu(BattleScreen game, int menuType) {
        this.game = game;
        game.mode = (byte) menuType;
        new Thread(this).start();
    }
    
    public final void run() {
        try {
            game.countdown = 0;
            if (game.mode == 0) {
                game.battleState.loadUiAssets();
                game.loadItemCounts();
                game.loadPets(0);
                game.loadPets(1);
                game.loadCollection();
                game.loadCapacity();
                game.battleState.baseValue = 0;
                game.battleState.itemImage = 0;
            } else if (game.mode == 1) {
                game.resetBattleState();
            }
            game.countdown = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
