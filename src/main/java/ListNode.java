/**
 * A doubly linked list node carrying positions, a kind and a Pool reference. insertAfter splices a
 * node in after this one, and unlink bypasses this node and returns its successor.
 */
public class ListNode {
	public int worldZ;

	public ListNode next;
	public ListNode prev;

	public Pool segment;

	public int kind, worldX, screenX;

	public ListNode insertAfter(ListNode node) {
		node.prev = this;
		node.next = this.next;
		if (this.next != null) {
			this.next.prev = node;
		}
		this.next = node;
		return node;
	}

	public ListNode unlink() {
		if (this.prev != null) {
			this.prev.next = this.next;
		}
		if (this.next != null) {
			this.next.prev = this.prev;
		}
		return this.next;
	}
}
