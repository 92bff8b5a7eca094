// Stand-in for the player library's caption group.
package text

class Captions
