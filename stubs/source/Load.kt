// Stand-ins for the player library's load event values.
package source

class LoadInfo

class LoadData(val dataType: Int)
