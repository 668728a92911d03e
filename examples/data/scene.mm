Material{
  Name: "Stone"
  DoubleSided: 0
  Opacity: 1.0
  Glossiness: 0.2
  SpecularLevel: 10.0
  Emissive: 0.0 0.0 0.0
  Ambient: 0.2 0.2 0.2
  Diffuse: 0.8 0.7 0.6
  Specular: 0.1 0.1 0.1
  Textures: 1
    Map "Diffuse" "stone.png"
}
Mesh{
  Name: "Floor"
  ParentName: "Root"
  LocalMatrix:
    1 0 0
    0 1 0
    0 0 1
    0 0 0
  Material: "Stone"
  NumTexChannels: 1
  Triangles: 2
    0 1 2 0
    0 2 3 0
  Vertices: 4
    0 -1 -1 0 0 0 1 1 1 1 0 0
    1 1 -1 0 0 0 1 1 1 1 1 0
    2 1 1 0 0 0 1 1 1 1 1 1
    3 -1 1 0 0 0 1 1 1 1 0 1
}
