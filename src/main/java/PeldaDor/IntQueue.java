package PeldaDor;

/**
 * Array of 128 ints at first. setCapacity changes the limit checked by push and isFull, and grows
 * the array when the limit passes its length.
 */
class IntQueue {

	private int capacity = 128;
	private int[] items = null;
	private int count = 0;
	private int flags = 0;
	public DatabaseContext context;
	public TableInfo table = null;
	IntQueue()
	{
		items = new int[capacity];
	}
	
		//push
	public int push(int nRecID)
	{
		// Returns 0 when stored and 1 when full.
		if(this.count < this.capacity)
		{
			this.items[this.count++] = nRecID;
			return 0;
		}
		return 1;
	}

	//若队首为指定元素则删除
public int remove(int nRecID)
	{
		int i;
		
		if(this.count <= 0)
		{
			return 1;
		}
		// Only the head can be removed. It must equal nRecID, and removal shifts the rest left.
		if(this.items[0] != nRecID)
		{
			return 1;
		}
		for(i = 1;i < this.count;i++)
		{
			this.items[i-1] = this.items[i];
		}
		this.count--;
		return 0;
	}
	//查看队首元素，返回记录ID，返回-1表示空
	int peek()
	{
		if(this.count > 0)
		{
			return this.items[0];
		}
		return -1;
	}
	//是否已满
	boolean isFull()
	{
		return this.count >= this.capacity;
	}
	int size()
	{
		return this.count;
	}
	int getFlags()
	{
		return this.flags;
	}
	int setFlags(int nFlags)
	{
		this.flags = nFlags;
		return 0;
	}
	//修改容量上限，超过数组长度时扩大数组
		int setCapacity(int nMaxCount)
	{
		if(nMaxCount > this.items.length)
			this.items = java.util.Arrays.copyOf(this.items, nMaxCount);
		this.capacity = nMaxCount;
		return 0;
	}
}
