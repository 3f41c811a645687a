final class World {
}
