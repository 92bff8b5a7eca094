// Stand-ins for the player library's extractor track values.
package extractor

class TrackEntry

class TrackReader
