public class MenuPage 
{
    public MenuItem[] items;
    public String title;
    public byte itemCount;

    private int addIndex;
    public byte kind;
    /**
     * backPage is the page that enterMenu returns to on back.
     */
    public byte backPage;
    public byte savedIndex;

    /**
     * Create a new menu page.
     * 
     * @param title the top of menu page as the header of the menu.
     * @param max byte to indicate how many maximum items are on the page.
     * @param kind byte to indicate the type of the menu page.
     * @param backPage byte giving the page to return to.
     */
    public MenuPage(String title, byte max, byte kind, byte backPage) 
    {
        this.title     = title;
        // itemCount is the capacity, fixed here. addItem past it throws, and layoutItems expects
        // every slot to be filled.
        this.itemCount = max;
        this.items     = new MenuItem[this.itemCount];
        this.addIndex  = 0;
        this.kind      = kind;
        this.backPage  = backPage;
    }

    public final void addItem(String label, int anchorX, int anchorY)
    {
        this.items[this.addIndex++] = new MenuItem(label, anchorX, anchorY);
    }

    public final void layoutItems() 
    {
        for (int i = 0; i < (byte) this.itemCount; i++) 
        {
            this.items[i].layout();
        }
    }
}
