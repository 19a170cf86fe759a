// Part of the server stand-in: the forum paths of api.md.
package stubserver;

class ForumApi {
	static void register(StubServer s) {
	}
}
