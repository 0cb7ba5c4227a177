// Stand-in for the AR framework's renderer (an OpenGL camera overlay): draws nothing.
package render;

public class Renderer {
}
